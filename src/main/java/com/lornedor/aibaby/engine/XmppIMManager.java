/*
 * Owns the process-wide XMPP connection: the singleton builds a TCP connection from the static
 * host and port, connects on a background thread and reports each state change by broadcasting
 * ACTION_IM_STATUS with a status code under INTENT_DATA. ConnListener turns connection events into
 * those broadcasts and, after an error close, builds and connects a fresh connection itself. The
 * connection and listener are static fields shared by every caller, and getInstance rebuilds the
 * connection once logout has cleared it. logout removes stored credentials, detaches the chat and
 * group-chat listeners and disconnects, also on its own thread.
 */
package com.lornedor.aibaby.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lornedor.aibaby.engine.push.XmppConfig;

import fwork.Prefer;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * @ IM Manager Class
 */
public class XmppIMManager {

    /**
     * server host
     */
    public static String HOST ="203.0.113.10";
    /**
     * 5222 is the standard XMPP client-to-server port; HOST and PORT are read each time
     * connectionXmpp builds a configuration, so changing them affects only later connections.
     */
    public static int PORT = 5222;

    /**
     * login user
     */
    public static final String USERNAME = "xmpp_username";
    /**
     * login password
     */
    public static final String PASSWORD = "xmpp_password";
    /**
     * status broadcast extra key
     */
    public static final String INTENT_DATA = "xmpp_br_data";

    /**
     * ACTION_IM_STATUS
     */
    public static final String ACTION_IM_STATUS = "com.lornedor.aibaby.XMPP_STATUS_ACTION";

    public static final String ACTION_IM_MESSAGE = "com.lornedor.aibaby.XMPP_CHAT_MESSAGE";

    /**
     * 连接失败
     */
    public static final int STATUS_ERROR = 1;
    /**
     * 连接成功
     */
    public static final int STATUS_SUCCESS = 2;
    /**
     * 断开连接
     */
    public static final int STATUS_CLOSE = 3;
    /**
     * 断开冲突
     */
    public static final int STATUS_CLOSE_CONFLICT = 4;

    public static final int STATUS_LOGINED = 8;

    /**
     * Created once by getInstance; it keeps the first Context passed in, which is used for
     * preferences and for sending broadcasts.
     */
    private static XmppIMManager mInstance;
    private Context context;

    /**
     * 链接管理类
     */
    private static XMPPConnection connection;

    /**
     * 链接状态监听
     */
    private static ConnListener connListener;


    /**
     * Synchronized so two threads cannot both create the manager. The first call connects from the
     * constructor; later calls reconnect only when the connection field is null, which logout
     * sets, not when a connection exists but is disconnected.
     */
    public static synchronized XmppIMManager getInstance(Context pContext) {
        if (mInstance == null) {
            mInstance = new XmppIMManager(pContext);
        }
        else {
            if (connection == null) {
                mInstance.connectionXmpp();
            }
        }
        return mInstance;
    }

    private XmppIMManager(Context context) {
        this.context = context;
        // The listener must exist before connectionXmpp runs, because connectServer registers it
        // on the new connection.
        connListener = new ConnListener();
        connectionXmpp();
    }

    /**
     * logout
     */
    public void logout() {

        // Runs on a worker thread because disconnect does network I/O; logout returns before the
        // teardown finishes.
        new Thread() {
            public void run() {
                try {
                    // Credentials go first, so even with no live connection BootCompleteReceiver
                    // will no longer start the service.
                    Prefer.getInstense(context).remove(USERNAME);
                    Prefer.getInstense(context).remove(PASSWORD);
                    if (connection != null && connection.isConnected()) {
                        if (connListener != null) {
                            connection.removeConnectionListener(connListener);
                            // When the shared instance already exists, getInstance(null) returns
                            // it unchanged, so the same object that was registered as chat
                            // listener is the one removed.
                            ChatManager.getInstanceFor(connection).removeChatListener(ChatManagerListenerSingleInstance.getInstance(null));
                        }
                        removeMultityListener();
                        connection.disconnect();
                        // Nulling the field makes the next getInstance call build a new
                        // connection.
                        connection = null;
                    }
                } catch (Exception e) {
                    Log.e("logout()", e.toString());
                }
            }
        }.start();
    }


    /**
     * Detaches each group-chat message listener kept in IMXmppService.multityListener; a failure
     * on one room is swallowed so the remaining rooms are still processed.
     */
    private void removeMultityListener() {
        if (IMXmppService.multityListener != null) {
            Set<Map.Entry<MultiUserChat, PacketListener>> multityListeners = IMXmppService.multityListener.entrySet();
            Iterator<Map.Entry<MultiUserChat, PacketListener>> iterator= multityListeners.iterator();
            while(iterator.hasNext()){
                Map.Entry<MultiUserChat, PacketListener> entry = iterator.next();
                MultiUserChat key = entry.getKey();
                PacketListener value = entry.getValue();
                if (key != null) {
                    try {
                        key.removeMessageListener(value);
                    } catch (Exception e) {
                    }
                }
            }
        }

    }
    /**
     * connect XMPP
     */
    public void connectionXmpp() {
        // Each call replaces the shared connection with a new unconnected one and then starts
        // connecting it.
        final ConnectionConfiguration xmppConfig = new ConnectionConfiguration(HOST, PORT);//设置链接主机（ip,端口）
        xmppConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);//登录前的安全验证
        xmppConfig.setReconnectionAllowed(false);//手动触发重连
        xmppConfig.setSendPresence(false);
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);//被别人加了好友是否自动通过
        connection = new XMPPTCPConnection(xmppConfig);//装入指定主机信息
        XmppConfig.configureConnection();//配置好XMPP标识、PING等信息
        connectServer();//开始连接到指定ip，端口的服务
    }

    /**
     * thread connect XMPP
     */
    public void connectServer() {

        // These are global Smack settings applied on every call: replies time out after 3000 ms
        // and packet collectors hold up to 0xFFFF (65535) packets.
        SmackConfiguration.setDefaultPacketReplyTimeout(3000);
        SmackConfiguration.setPacketCollectorSize(0xFFFF);
        new Thread() {
            public void run() {
                try {
                    // The listener is added before connect so that events from this connection
                    // reach it from the start.
                    connection.addConnectionListener(connListener);
                    connection.connect();
                    // Broadcast as soon as connect returns, before any login; any exception, such
                    // as an unreachable host, broadcasts STATUS_ERROR instead.
                    onConnectionStatusChange(STATUS_SUCCESS);
                    Log.e("connectServer", "xmppConnection 链接了");
                } catch (Exception e) {
                    onConnectionStatusChange(STATUS_ERROR);
                }
            }
        }.start();
    }


 /**
     * notice im  status change
     * @param status the new connection status
     */
    private void onConnectionStatusChange(int status) {
        // Called from the connection thread and from listener callbacks; receivers read the int
        // status under INTENT_DATA.
        Intent mIntent = new Intent(ACTION_IM_STATUS);
        mIntent.putExtra(INTENT_DATA, status);
        context.sendBroadcast(mIntent);
    }


    /**
     *xmpp listener
     */
    private class ConnListener implements ConnectionListener {



        @Override
        public void connectionClosed() {
            onConnectionStatusChange(STATUS_CLOSE);
            Log.e("connectionClosed", "xmpp ==connectionClosed");
        }

        @Override
        public void connectionClosedOnError(Exception e) {

            // A conflict is recognised only by an exact match of the message text, e.g. the server
            // closing the session because the same account logged in elsewhere gives
            // STATUS_CLOSE_CONFLICT (4); any other text gives STATUS_ERROR (1).
            boolean isConflict = "stream:error (conflict)".equals(e.getMessage());
            onConnectionStatusChange(isConflict?STATUS_CLOSE_CONFLICT:STATUS_ERROR);
            // Reconnection is done here by building a new connection, since the configuration
            // turns it off; this also runs after a conflict.
            connectionXmpp();
            Log.e("connectionClosedOnError", e.toString());
        }

        @Override
        public void reconnectingIn(int i) {
            Log.e("reconnectingIn", i + "");
        }

        @Override
        public void reconnectionSuccessful() {
            onConnectionStatusChange(STATUS_SUCCESS);
            Log.e("reconnectionSuccessful", "reconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.e("reconnectionFailed", e.toString());
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection) {
        }
        @Override
        public void connected(XMPPConnection xmppConnection) {
        }
    }
    
    /**
     * May return null after logout, or a connection still connecting on the background thread;
     * PubSubUtilsFinal.subscribe checks isConnected and isAuthenticated before using it.
     */
    public XMPPConnection getConnection() {
        return connection;
    }

}
