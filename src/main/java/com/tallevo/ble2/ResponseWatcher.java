package com.tallevo.ble2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides when a pending command is complete. In these subclasses isFinished only ever goes from
 * false to true.
 */
public abstract class ResponseWatcher {
    /** Whether the command is finished.  This is set inside onPacketReceived() */
    boolean isFinished = false;

    /** Whether the command is finished.  This is set inside onPacketReceived() */
    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Handle a packet sent from the lock. If isFinished becomes true, then
     * the command is finished
     */
    abstract void onPacketReceived(JSONObject packet) throws JSONException;

    /**
     * Finishes once a response for one of the expected commands is received
     */
    public static class OneResponse extends ResponseWatcher {
        final String[] possibleResponseList;
        /**
         * When false, an Acknowledge packet is skipped and the watcher keeps waiting for the
         * Response.
         */
        boolean shouldFinishOnAcknowledge = false;

        public OneResponse(String possibleResponse) {
            this.possibleResponseList = new String[] { possibleResponse };
        }

        public OneResponse(String[] possibleResponseList) {
            this.possibleResponseList = possibleResponseList;
        }

        public void setShouldFinishOnAcknowledge(boolean shouldFinishOnAcknowledge) {
            this.shouldFinishOnAcknowledge = shouldFinishOnAcknowledge;
        }

        @Override
        public void onPacketReceived(JSONObject packet) throws JSONException {
            JSONObject header = packet.getJSONObject("header");
            String magic = header.getString("magic");

            // When shouldFinishOnAcknowledge is set, an Acknowledge with a matching command also
            // finishes the watcher; packets with any other magic are ignored.
            if ("Acknowledge".equals(magic)) {
                if (!shouldFinishOnAcknowledge) {
                    // don't finish, to wait for the "real" response
                    return;
                }
            }
            else if (!"Response".equals(magic)) {
                return;
            }

            String command = header.getString("command");
            // Command names are compared exactly, including case.
            for (String possibleResponse : possibleResponseList) {
                if (possibleResponse.equals(command)) {
                    isFinished = true;
                    break;
                }
            }
        }
    }

    /**
     * Finished right away, without waiting for a response
     */
    public static class NoResponse extends ResponseWatcher {
        /**
         * Finished from construction, for commands sent without waiting for a reply.
         */
        public NoResponse() {
            this.isFinished = true;
        }

        @Override
        public void onPacketReceived(JSONObject packet) { }
    }

    /**
     * Finishes on the first packet received
     */
    public static class AnyResponse extends ResponseWatcher {
        @Override
        public void onPacketReceived(JSONObject packet) {
            // Any packet finishes it, including an Acknowledge.
            isFinished = true;
        }
    }

    /**
     * Finishes once a GetStatus response reports the desired status.
     */
    public static class StatusResponse extends ResponseWatcher {
        final String desiredStatus;

        public StatusResponse(String desiredStatus) {
            this.desiredStatus = desiredStatus;
        }

        @Override
        public void onPacketReceived(JSONObject packet) throws JSONException {
            JSONObject header = packet.getJSONObject("header");

            String magic = header.getString("magic");
            String command = header.getString("command");
            // Only GetStatus responses count; other packets are ignored
            if(magic.equals("Response") && command.equals("GetStatus")){
                JSONObject payload = packet.getJSONObject("payload");
                String status = payload.getString("status");

                // Other statuses keep it waiting; a missing payload.status throws JSONException to
                // the caller.
                if (status.equals(desiredStatus)){
                    isFinished = true;
                }
            }
        }
    }
}
