// Part of the backend replacement (stubs/) for local runs and tests: message threads, unread state, posting rules, push tokens.
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Threads between members, their messages (text or image), each member's unread count and
 * deleted/spam marks, the message.canPost rules, the members' push tokens and the pushes sent for
 * new messages. Get it with {@link #of(Store)}; call its methods while holding the store's lock
 * ({@code synchronized (store)}). Members are referred to by user id internally.
 */
public class MessageModule {
    /** Messages an unpaid member may send per day to unpaid members (reason 3, "free messages with credit"). */
    public static final int FREE_MESSAGES_PER_DAY = 5;

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    /** The attachment type of an image. */
    public static final int ATTACHMENT_IMAGE = 1;

    // message.canPost reasons (MessageStatus.MessageReason in the app)
    public static final int REASON_NONE = 0;
    public static final int REASON_SENDER_PREMIUM = 1;
    public static final int REASON_RECIPIENT_PREMIUM = 2;
    public static final int REASON_FREE_CREDITS = 3;
    public static final int REASON_SAME_SEX = 5;

    /** An image sent in a thread; MediaModule stores its renditions under /nachrichten/media/<pathId>/. */
    public static final class Attachment {
        public final int type;
        public final String pathId;
        public final double aspectRatio;
        /** Members who revealed the blurred image (message.markImageSeen). */
        final Set<Integer> seenBy = new HashSet<>();

        Attachment(int type, String pathId, double aspectRatio) {
            this.type = type;
            this.pathId = pathId;
            this.aspectRatio = aspectRatio;
        }

        public boolean seenBy(int userId) {
            return seenBy.contains(userId);
        }
    }

    public static final class Message {
        public final String id;
        public final String threadId;
        public final int senderId;
        public final Instant time;
        public final int type;
        /** The text, or "" for an image. */
        public final String body;
        public final List<Attachment> attachments;

        Message(String id, String threadId, int senderId, Instant time, String body, List<Attachment> attachments) {
            this.id = id;
            this.threadId = threadId;
            this.senderId = senderId;
            this.time = time;
            this.body = body;
            this.attachments = attachments;
            this.type = attachments.isEmpty() ? TYPE_TEXT : TYPE_IMAGE;
        }
    }

    public static final class Thread {
        public final String id;
        public final List<Integer> memberIds;
        public final String subject;
        /** A message from the platform (HTML body, read-only). */
        public final boolean system;
        final List<Message> messages = new ArrayList<>();
        /** member id -> messages of others he has not read. */
        final Map<Integer, Integer> unread = new HashMap<>();
        /** member id -> index of the first message he still sees (set when he deletes the thread). */
        final Map<Integer, Integer> visibleFrom = new HashMap<>();
        /** Members who reported the thread as spam. */
        final Set<Integer> spamBy = new HashSet<>();

        Thread(String id, List<Integer> memberIds, String subject, boolean system) {
            this.id = id;
            this.memberIds = memberIds;
            this.subject = subject;
            this.system = system;
        }

        public boolean hasMember(int userId) {
            return memberIds.contains(userId);
        }

        /** The first member who is not userId (the chat partner in a two-member thread). */
        public int otherThan(int userId) {
            for (int id : memberIds) {
                if (id != userId) {
                    return id;
                }
            }
            return userId;
        }

        /** The messages userId sees, oldest first (those before his last delete are gone). */
        public List<Message> messagesFor(int userId) {
            int from = visibleFrom.getOrDefault(userId, 0);
            return new ArrayList<>(messages.subList(Math.min(from, messages.size()), messages.size()));
        }

        public int unreadFor(int userId) {
            return unread.getOrDefault(userId, 0);
        }

        public boolean spamReportedBy(int userId) {
            return spamBy.contains(userId);
        }

        /** Whether the thread shows in userId's list: he is a member, has messages left and did not report it. */
        public boolean listedFor(int userId) {
            return hasMember(userId) && !spamBy.contains(userId) && !messagesFor(userId).isEmpty();
        }
    }

    /** The answer of message.canPost for sender -> recipient. */
    public record PostStatus(boolean canPost, int reason, String threadId, int creditsRemaining,
            boolean creditsExpire, Instant creditsExpiration, boolean senderPremium,
            boolean recipientPremium, boolean sameSex) {
    }

    /** A push sent to one registered token (the FCM data payload: all values are strings). */
    public record Push(int recipientId, String token, Map<String, String> data) {
    }

    private final Map<String, Thread> threads = new LinkedHashMap<>();
    /** member id -> push tokens (android.addFCMToken). */
    private final Map<Integer, List<String>> pushTokens = new LinkedHashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    /** member id -> day and messages sent that day to unpaid members (free credits). */
    private final Map<Integer, LocalDate> creditDay = new HashMap<>();
    private final Map<Integer, Integer> creditsUsed = new HashMap<>();
    /** Told of every new message (thread, message), e.g. the chat socket. */
    private final List<BiConsumer<Thread, Message>> listeners = new CopyOnWriteArrayList<>();
    private int nextThreadId = 2001;
    private int nextMessageId = 50001;

    public static MessageModule of(Store store) {
        return store.module(MessageModule.class, MessageModule::new);
    }

    // ---- threads ----

    public Thread thread(String threadId) {
        return threadId == null ? null : threads.get(threadId);
    }

    /** The two-member (non-system) thread of a and b, or null. */
    public Thread threadBetween(int a, int b) {
        for (Thread t : threads.values()) {
            if (!t.system && t.memberIds.size() == 2 && t.hasMember(a) && t.hasMember(b) && a != b) {
                return t;
            }
        }
        return null;
    }

    /** The thread of a and b, created empty when there is none yet. */
    public Thread openThread(Member a, Member b) {
        Thread t = threadBetween(a.userId, b.userId);
        if (t == null) {
            t = new Thread(String.valueOf(nextThreadId++), List.of(a.userId, b.userId), "", false);
            threads.put(t.id, t);
        }
        return t;
    }

    /** userId's listed threads, newest message first. */
    public List<Thread> threadsOf(int userId) {
        List<Thread> out = new ArrayList<>();
        for (Thread t : threads.values()) {
            if (t.listedFor(userId)) {
                out.add(t);
            }
        }
        out.sort((x, y) -> last(y, userId).time.compareTo(last(x, userId).time));
        return out;
    }

    /** The newest message userId sees in t (t must be listed for him). */
    public Message last(Thread t, int userId) {
        List<Message> visible = t.messagesFor(userId);
        return visible.get(visible.size() - 1);
    }

    // ---- posting ----

    /**
     * Posts a text (attachments empty) or an image from sender into t: counts it unread for the
     * other members (a member who deleted the thread sees it again, with this message only), spends
     * a free credit when neither side pays, records the pushes and tells the listeners. Check
     * {@link #canPost} first.
     */
    public Message post(Thread t, Member sender, String body, List<Attachment> attachments, Store store) {
        Message m = add(t, sender.userId, store.now(), body, attachments);
        Member recipient = store.byId(t.otherThan(sender.userId));
        if (recipient != null && !sender.hasPaid && !recipient.hasPaid) {
            useCredit(sender, store);
        }
        for (int id : t.memberIds) {
            if (id != sender.userId) {
                recordPushes(id, t, m, sender, store);
            }
        }
        for (BiConsumer<Thread, Message> l : listeners) {
            l.accept(t, m);
        }
        return m;
    }

    private Message add(Thread t, int senderId, Instant time, String body, List<Attachment> attachments) {
        Message m = new Message(String.valueOf(nextMessageId++), t.id, senderId, time, body == null ? "" : body,
                List.copyOf(attachments));
        t.messages.add(m);
        for (int id : t.memberIds) {
            if (id != senderId) {
                t.unread.merge(id, 1, Integer::sum);
            }
        }
        return m;
    }

    /** A new image attachment for a chat image stored by MediaModule.storeMessageImage. */
    public Attachment newImage(String pathId, double aspectRatio) {
        return new Attachment(ATTACHMENT_IMAGE, pathId, aspectRatio);
    }

    /** The thread and attachment of a chat image path id, or null. */
    public Map.Entry<Thread, Attachment> findImage(String pathId) {
        for (Thread t : threads.values()) {
            for (Message m : t.messages) {
                for (Attachment a : m.attachments) {
                    if (a.pathId.equals(pathId)) {
                        return Map.entry(t, a);
                    }
                }
            }
        }
        return null;
    }

    /** Registers a listener told of every posted message (called under the store lock). */
    public void addListener(BiConsumer<Thread, Message> listener) {
        listeners.add(listener);
    }

    // ---- unread, delete, spam ----

    public void markRead(Thread t, int userId) {
        t.unread.put(userId, 0);
    }

    /** Marks a read thread unread again (one unread message); an unread one stays as it is. */
    public void markUnread(Thread t, int userId) {
        if (t.unreadFor(userId) == 0) {
            t.unread.put(userId, 1);
        }
    }

    /** The socket's read acknowledgement: userId has read up to and including msgId. */
    public void acknowledge(Thread t, int userId, String msgId) {
        int index = -1;
        for (int i = 0; i < t.messages.size(); i++) {
            if (t.messages.get(i).id.equals(msgId)) {
                index = i;
            }
        }
        if (index < 0) {
            return;
        }
        int left = 0;
        for (int i = index + 1; i < t.messages.size(); i++) {
            if (t.messages.get(i).senderId != userId) {
                left++;
            }
        }
        t.unread.put(userId, Math.min(left, t.unreadFor(userId)));
    }

    /** Hides the thread's messages so far from userId; a later message shows it again. */
    public void delete(Thread t, int userId) {
        t.visibleFrom.put(userId, t.messages.size());
        t.unread.put(userId, 0);
    }

    /** userId reports the thread as spam: it leaves his list for good. */
    public void reportSpam(Thread t, int userId) {
        t.spamBy.add(userId);
        t.unread.put(userId, 0);
    }

    public void markImageSeen(Attachment a, int userId) {
        a.seenBy.add(userId);
    }

    /** Listed threads of userId with unread messages. */
    public int unreadThreads(int userId) {
        int n = 0;
        for (Thread t : threadsOf(userId)) {
            if (t.unreadFor(userId) > 0) {
                n++;
            }
        }
        return n;
    }

    /** Unread messages of userId over his listed threads. */
    public int unreadMessages(int userId) {
        int n = 0;
        for (Thread t : threadsOf(userId)) {
            n += t.unreadFor(userId);
        }
        return n;
    }

    // ---- posting rules ----

    /**
     * Whether sender may write to recipient: never to oneself, a cancelled member, across an
     * ignore (either way; SocialModule) or to a member of the same sex (reason 5). Then a paying
     * sender may (reason 1), anyone may write to a paying member (reason 2), and an unpaid sender
     * writing to an unpaid member spends one of {@link #FREE_MESSAGES_PER_DAY} daily credits
     * (reason 3; none left = not allowed, reason 0).
     */
    public PostStatus canPost(Member sender, Member recipient, Store store) {
        Thread t = threadBetween(sender.userId, recipient.userId);
        String threadId = t == null ? null : t.id;
        boolean sameSex = sender.gender == recipient.gender;
        int remaining = creditsRemaining(sender, store);
        Instant expiration = store.today().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
        SocialModule social = SocialModule.of(store);
        if (sender.userId == recipient.userId || recipient.cancelled
                || social.isIgnoring(recipient, sender) || social.isIgnoring(sender, recipient)) {
            return new PostStatus(false, REASON_NONE, threadId, remaining, false, null, sender.hasPaid,
                    recipient.hasPaid, sameSex);
        }
        if (sameSex) {
            return new PostStatus(false, REASON_SAME_SEX, threadId, remaining, false, null, sender.hasPaid,
                    recipient.hasPaid, true);
        }
        if (sender.hasPaid) {
            return new PostStatus(true, REASON_SENDER_PREMIUM, threadId, remaining, false, null, true,
                    recipient.hasPaid, false);
        }
        if (recipient.hasPaid) {
            return new PostStatus(true, REASON_RECIPIENT_PREMIUM, threadId, remaining, false, null, false, true,
                    false);
        }
        return new PostStatus(remaining > 0, remaining > 0 ? REASON_FREE_CREDITS : REASON_NONE, threadId, remaining,
                true, expiration, false, false, false);
    }

    /** Free credits the member has left today. */
    public int creditsRemaining(Member m, Store store) {
        if (!store.today().equals(creditDay.get(m.userId))) {
            return FREE_MESSAGES_PER_DAY;
        }
        return Math.max(0, FREE_MESSAGES_PER_DAY - creditsUsed.getOrDefault(m.userId, 0));
    }

    private void useCredit(Member m, Store store) {
        LocalDate today = store.today();
        if (!today.equals(creditDay.get(m.userId))) {
            creditDay.put(m.userId, today);
            creditsUsed.put(m.userId, 0);
        }
        creditsUsed.merge(m.userId, 1, Integer::sum);
    }

    // ---- push ----

    /** Registers a push token for the member (android.addFCMToken); a token moves to its newest owner. */
    public void addPushToken(Member m, String token) {
        for (List<String> tokens : pushTokens.values()) {
            tokens.remove(token);
        }
        pushTokens.computeIfAbsent(m.userId, k -> new ArrayList<>()).add(token);
    }

    public List<String> pushTokens(int userId) {
        return List.copyOf(pushTokens.getOrDefault(userId, List.of()));
    }

    /** The pushes sent so far (oldest first), e.g. for a test or a local tool to deliver. */
    public List<Push> pushes() {
        return List.copyOf(pushes);
    }

    /** Pushes to the recipient's tokens, unless his "push_message" setting is off (SettingsModule). */
    private void recordPushes(int recipientId, Thread t, Message m, Member sender, Store store) {
        Collection<String> tokens = pushTokens.getOrDefault(recipientId, List.of());
        Member recipient = store.byId(recipientId);
        if (tokens.isEmpty() || recipient == null
                || SettingsModule.of(store).notificationState(recipient, "push_message") == 0) {
            return;
        }
        ObjectNode from = Json.object();
        from.put("user_id", sender.userId);
        from.put("username", sender.username);
        from.put("thread_id", t.id);
        from.put("gender", sender.gender);
        if (sender.pathId != null) {
            from.put("path_id", sender.pathId);
        } else {
            from.putNull("path_id");
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "new_message");
        data.put("title", "Neue Nachricht von " + sender.username);
        data.put("body", m.type == TYPE_IMAGE ? "Hat dir ein Bild geschickt." : m.body);
        data.put("sender", from.toString());
        for (String token : tokens) {
            pushes.add(new Push(recipientId, token, Map.copyOf(data)));
        }
    }
}
