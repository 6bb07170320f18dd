/*
 * Subscribes the logged-in user to pubsub leaf nodes and sets node affiliations over the shared
 * XMPP connection from XmppIMManager. Callers queue Task objects through subscribe, and runSubTask
 * drains that queue, registering each task's item listener and subscribing only when no
 * subscription for this user exists yet. initData refreshes the stored username, connection and
 * PubSubManager and then drains the queue, so tasks queued while offline run on a later call.
 * setAFF sends a raw owner affiliation IQ and waits for the reply.
 */
package com.lornedor.aibaby.engine.push;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.utils.UserInfoUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.pubsub.Affiliation;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SubscribeForm;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;

/**
 * provides more convenient methods based on the pubsub interface.
 *
 */
public class PubSubUtilsFinal {

    /**
     * Held until releaseInstance clears it; the next getInstance then rebuilds all state from
     * XmppIMManager.
     */
    private static PubSubUtilsFinal instance;

    private Context context;

    private XMPPConnection connection;

    public String pubSubAddress;

    /**
     * Stays null if initData fails before creating it, e.g. on a null connection; subscribe then
     * retries initData.
     */
    public PubSubManager manager;

    /**
     * Pending subscriptions: a task stays here until runSubTask takes it, and is appended again on
     * retryable failures.
     */
    private List<Task> subTasks = new ArrayList<Task>();

    private String username;

    private PubSubUtilsFinal(Context context) {
        this.context = context;
        initData();
    }

    public static synchronized PubSubUtilsFinal getInstance(Context context) {
        if (instance == null) {
            instance = new PubSubUtilsFinal(context);
        }
        return instance;
    }

    /**
     * Only drops the reference; the connection, the manager and any node listeners already
     * registered are left as they are.
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    private void initData() {
        try {
            username = UserInfoUtils.readPrefers(context, XmppIMManager.USERNAME);
            // getInstance also starts a reconnect when the shared connection is null; the
            // connection returned here may not be connected yet, in which case the steps below
            // fail and are caught.
            connection = XmppIMManager.getInstance(context).getConnection();
            // The pubsub address is derived from the server's domain, e.g. a service name of
            // example.org gives pubsub.example.org.
            pubSubAddress = "pubsub." + connection.getServiceName();
            manager = new PubSubManager(connection, pubSubAddress);

            // The queue is also drained from the constructor, so getInstance can block for as long
            // as tasks keep retrying.
            runSubTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void subscribe(Task task) {
        // The task is queued first so every branch below, including a failed initData, leaves it
        // to be run later.
        subTasks.add(task);
        if (TextUtils.isEmpty(username) || manager == null) {
            initData();
        } else {
            connection = XmppIMManager.getInstance(context).getConnection();
            // This picks up a connection replaced after logout or an error close; any unusable
            // state goes through initData, which rebuilds the manager against the current
            // connection.
            if (connection == null || !connection.isConnected()
                    || !connection.isAuthenticated()) {
                initData();
            } else {
                runSubTask();
            }
        }

    }

    /**
     * Blocks the calling thread: a task failing with XMPPException, unless the server has no such
     * node, or getting no reply in time, goes to the back of the queue after a 30 s sleep, and the
     * loop continues until the queue is empty. Any other exception
     * ends the loop, dropping the current task and leaving the rest queued.
     */
    protected void runSubTask() {
        try {
            while (subTasks.size() > 0) {
                // Taking the task off the head before processing means one that succeeds or fails
                // with item-not-found is gone for good.
                Task task = subTasks.remove(0);
                String NodeID = task.getNodeId();
                try {
                    // getNode asks the server about the node, so an unknown node fails here with
                    // item-not-found.
                    LeafNode my_leaf_node = (LeafNode) manager.getNode(NodeID);
                    // 添加消息监听器
                    my_leaf_node.addItemEventListener(task.listener);
                    // 配置订阅
                    SubscribeForm subscriptionForm = new SubscribeForm(
                            FormType.submit);
                    subscriptionForm.setDeliverOn(true);// 指定是否向订阅者发送推送通知或摘要。
                    subscriptionForm.setDigestFrequency(5000);// 摘要频率值，以毫秒为单位
                    subscriptionForm.setDigestOn(true);
                    subscriptionForm.setIncludeBody(true);// 是否在通知中接收完整的消息正文
                    // 获取节点的订阅列表
                    List<Subscription> subscriptions = my_leaf_node
                            .getSubscriptions();
                    // flag stays true unless the node already lists a subscription whose JID
                    // matches this user's full JID, ignoring case; this avoids a duplicate
                    // subscription, while the item listener is still attached on every run.
                    boolean flag = true;
                    for (Subscription s : subscriptions) {
                        if (s.getJid().equalsIgnoreCase(connection.getUser())) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        // 订阅该节点
                        my_leaf_node.subscribe(connection.getUser(),
                                subscriptionForm);
                    }
                } catch (XMPPException | SmackException.NoResponseException e) {
                    e.printStackTrace();
                    if (!(e instanceof XMPPException.XMPPErrorException) || !"item-not-found".equals(
                            ((XMPPException.XMPPErrorException) e).getXMPPError().getCondition())) {
                        subTasks.add(task);
                        SystemClock.sleep(30000);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Grants Jid owner affiliation on NodeId by sending an IQ set in the pubsub owner namespace
     * and waiting the default reply timeout (3000 ms once connectServer has run); an error reply
     * or no reply is only printed.
     */
    public void setAFF(String NodeId, String Jid) {

        List<MyAffiliation> abc = new ArrayList<MyAffiliation>();
        MyAffiliation aff1 = new MyAffiliation(Jid, Affiliation.Type.owner);
        abc.add(aff1);
        try {
            // The lookup acts as an existence check: an unknown node throws before anything is
            // sent.
            LeafNode node = (LeafNode) manager.getNode(NodeId);
            // Jid is also used as the packet's sender address.
            SyncPacketSend.getReply(connection, createPubsubPacket(
                    pubSubAddress, Jid, IQ.Type.SET, new MyAffiliationsExtension(abc, NodeId),
                    PubSubNamespace.valueOf("OWNER")));
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                Log.d("设置失败", e1.toString());
                e1.printStackTrace();
            }
        }
    }

    /**
     * A null namespace leaves the PubSub default in place, and the given extension becomes the
     * payload.
     */
    private static PubSub createPubsubPacket(String to, String from,
            IQ.Type type, PacketExtension ext, PubSubNamespace ns) {
        PubSub request = new PubSub();
        request.setTo(to);
        request.setType(type);
        request.setFrom(from);
        if (ns != null) {
            request.setPubSubNamespace(ns);
        }
        request.addExtension(ext);
        return request;
    }

}
