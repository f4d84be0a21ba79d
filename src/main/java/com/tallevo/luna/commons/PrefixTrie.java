/*
 * Finds, for each added string, the shortest prefix that no other added string shares. add threads
 * each string through the trie one character at a time and counts how many strings pass each node.
 * getUniquePrefixes walks down until a node is used by a single string or a string ends, and
 * returns the results in insertion order.
 */
package com.tallevo.luna.commons;

import java.util.ArrayList;
import java.util.List;

public class PrefixTrie {
    private final Trie root = new Trie();
    /**
     * Index the next added string gets, and the size of the array built by getUniquePrefixes.
     */
    private int position = 0;
    public void add(String val) {
        int n = val.length();
        Trie node = root;
        for (int idx = 0; idx < n; ++idx) {
            int next_idx = idx + 1;
            String s = val.substring(idx, next_idx);
            Trie nxt = null;
            for (Trie child : node.child) {
                if (child.value.equals(s)) {
                    // freq counts the strings passing through this node, so 1 means only the
                    // string that created it.
                    child.freq++;
                    nxt = child;
                    break;
                }
            }
            if (nxt == null) {
                nxt = new Trie(s);
                node.child.add(nxt);
                nxt.pos = position;
            }
            node = nxt;
        }
        // An empty end node marks where a string stops, so a string that is a prefix of another,
        // like "ab" beside "abc", still yields "ab".
        Trie end = new Trie();
        end.isEnd = true;
        end.pos = position++;
        node.child.add(end);
    }
    public String[] getUniquePrefixes() {
        // Example: adding "car", "cat" and "dog" gives {"car", "cat", "d"}, because 'c' and 'a'
        // have freq 2 while 'r', 't' and 'd' have freq 1.
        String[] prefixes = new String[position];
        for (Trie child : root.child) {
            collect(prefixes, child, String.valueOf(child.value));
        }
        return prefixes;
    }
    private void collect(String[] prefixes, Trie node, String cur) {
        if (node.isEnd || (node.freq == 1)) {
            prefixes[node.pos] = cur;
        }
        else {
            for (Trie child : node.child) {
                collect(prefixes, child, cur.concat(String.valueOf(child.value)));
            }
        }
    }
    private static class Trie {
        public int pos;
        private final List<Trie> child = new ArrayList<>();
        private String value = "";
        private int freq = 1;
        private boolean isEnd;
        public Trie() {}
        public Trie(String val) {
            value = val;
        }
    }
}
