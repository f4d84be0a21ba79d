/*
 * Serializable value for one timetable rule: weekdays, start and end times as strings, an optional
 * date range, whether the rule allows or restricts, and the door state it sets. The no-argument
 * constructor suits the field-by-field filling done by GraphQLDataUtils.
 */
package com.dorritro.access.data;

import java.io.Serializable;
import java.util.ArrayList;

public final class Rule implements Serializable {
    public enum TimetableRuleType {ALLOWANCE, RESTRICTION}

    public enum TimetableRuleState {CONTROLLED, UNLOCKED, LOCKDOWN}

    public ArrayList<Integer> days;
    public String start;
    public String end;
    public TimetableRuleType type;
    public String startDate;
    public String endDate;
    public TimetableRuleState state;

    public Rule() {
    }

    public Rule(
            ArrayList<Integer> days,
            String start,
            String end,
            String startDate,
            String endDate,
            TimetableRuleType type,
            TimetableRuleState state) {
        // Stores the given days list itself, so later changes to that list show through this rule.
        this.days = days;
        this.start = start;
        this.end = end;
        this.type = type;
        this.startDate = startDate;
        this.endDate = endDate;
        this.state = state;
    }
}
