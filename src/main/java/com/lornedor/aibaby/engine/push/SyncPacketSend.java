package com.lornedor.aibaby.engine.push;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Method to send a packet to the server and wait for the response.
 *
 */
public final class SyncPacketSend {

    private SyncPacketSend() {
        super();
    }

    /**
     * Send a packet to the server and wait for the server response. If the server times
     * out if will send an exception as specified on
     * {@link SmackConfiguration#getDefaultPacketReplyTimeout()}.
     *
     * @param connection the connection to send the packet on.
     * @param request the packet to send.
     * @param timeout how long to wait for the reply, in milliseconds.
     * @return the reply packet.
     * @throws XMPPException thrown if a server error has occured.
     */
    public static Packet getReply(XMPPConnection connection, Packet request, long timeout)
            throws XMPPException , Exception{
    	Packet result = null;

    	// Replies are matched by packet ID. The collector is created before sending so a fast
    	// reply is not missed.
    	PacketFilter responseFilter = new PacketIDFilter(request
                .getPacketID());
        PacketCollector response = connection
                .createPacketCollector(responseFilter);
        connection.sendPacket(request);

        // Null means no reply within timeout milliseconds.
        result = response.nextResult(timeout);

        // 停止队列接收结果
        response.cancel();
        if (result == null) {
            throw new XMPPException.XMPPErrorException(
                    "No response from server.",
                    null);
        }
        // An error reply from the server is turned into an exception instead of being returned.
        if (result.getError() != null) {
        	throw new XMPPException.XMPPErrorException(
        			result.getError());
        }
        return result;
    }

    /**
     * Send a packet to the server and wait for the server response. If the server times
     * out if will send an exception as specified on
     * {@link SmackConfiguration#getDefaultPacketReplyTimeout()}.
     *
     * @param request the packet to send.
     * @return the reply packet.
     * @throws XMPPException thrown if a server error has occured.
     */
    public static Packet getReply(XMPPConnection connection, Packet request) throws XMPPException , Exception{
        // Uses the global default, 3000 ms once XmppIMManager.connectServer has run.
        return getReply(connection, request, SmackConfiguration.getDefaultPacketReplyTimeout());
    }
    
}
