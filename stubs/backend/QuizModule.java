// Part of the backend replacement (stubs/) for local runs and tests: the quiz's questions, answers per member and match percentages.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * QUIZ module: questions and categories from {@code /backend/questions.json}, each member's answers
 * (seeded from the same file), skipped questions, answer requests between members, and the match
 * percentage of two members computed from their answers. Obtain it with {@link #of(Store)}; every
 * method takes the store's lock itself.
 */
public final class QuizModule {
    public static final String RESOURCE = "/backend/questions.json";
    private static final DateTimeFormatter CTIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    /** Weight of importance 1 (low), 2 (normal), 3 (high) in the match. */
    private static final int[] WEIGHTS = {0, 1, 10, 50};

    /** One quiz category (id 1..9; 0 stands for "all" in requests). */
    public record Category(int id, String name) {
    }

    /** One possible answer of a question; value is its bit flag (1, 2, 4, 8). */
    public record Possibility(int answerId, String text, int value) {
    }

    /** One question. */
    public record Question(int id, int categoryId, String text, List<Possibility> possibilities, boolean onboarding) {
        /** The sum of all possibilities' values. */
        public int allValues() {
            int all = 0;
            for (Possibility p : possibilities) {
                all |= p.value();
            }
            return all;
        }
    }

    /** One member's answer: chosen value, accepted values bitmask, importance 1-3. */
    public record Answer(int userId, int questionId, int value, int accepted, int importance, Instant time) {
    }

    private final Store store;
    private final List<Category> categories = new ArrayList<>();
    private final Map<Integer, Question> questions = new LinkedHashMap<>();
    /** userId -> questionId -> answer (ordered by question id). */
    private final Map<Integer, TreeMap<Integer, Answer>> answers = new HashMap<>();
    /** userId -> skipped question ids. */
    private final Map<Integer, Set<Integer>> skipped = new HashMap<>();
    /** recipient userId -> ids of members who asked them to answer questions. */
    private final Map<Integer, Set<Integer>> requests = new HashMap<>();

    private QuizModule(Store store) {
        this.store = store;
    }

    /** The store's quiz module, loaded from questions.json (with its seed answers) on first use. */
    public static QuizModule of(Store store) {
        return store.module(QuizModule.class, () -> load(store));
    }

    private static QuizModule load(Store store) {
        try (InputStream in = QuizModule.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " not found on the class path");
            }
            JsonNode root = Json.MAPPER.readTree(in);
            QuizModule q = new QuizModule(store);
            for (JsonNode c : root.get("categories")) {
                q.categories.add(new Category(c.get("id").asInt(), c.get("name").asText()));
            }
            for (JsonNode n : root.get("questions")) {
                int id = n.get("id").asInt();
                List<Possibility> ps = new ArrayList<>();
                JsonNode texts = n.get("answers");
                for (int i = 0; i < texts.size(); i++) {
                    ps.add(new Possibility(id * 10 + i + 1, texts.get(i).asText(), 1 << i));
                }
                q.questions.put(id, new Question(id, n.get("cat").asInt(), n.get("text").asText(), List.copyOf(ps),
                        n.path("onboarding").asBoolean()));
            }
            Instant seedTime = Instant.parse("2024-01-01T12:00:00Z");
            root.path("seed_answers").fields().forEachRemaining(e -> {
                int userId = Integer.parseInt(e.getKey());
                for (JsonNode a : e.getValue()) {
                    q.put(new Answer(userId, a.get(0).asInt(), a.get(1).asInt(), a.get(2).asInt(), a.get(3).asInt(),
                            seedTime));
                }
            });
            return q;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- questions ----

    public List<Category> categories() {
        return List.copyOf(categories);
    }

    /** All questions in id order. */
    public List<Question> questions() {
        return List.copyOf(questions.values());
    }

    /** The question, or null. */
    public Question question(int questionId) {
        return questions.get(questionId);
    }

    /** The questions of the pre-sign-up onboarding (5). */
    public List<Question> onboardingQuestions() {
        List<Question> out = new ArrayList<>();
        for (Question q : questions.values()) {
            if (q.onboarding()) {
                out.add(q);
            }
        }
        return out;
    }

    /** Number of questions in a category (0 = all). */
    public int questionCount(int categoryId) {
        int n = 0;
        for (Question q : questions.values()) {
            if (categoryId == 0 || q.categoryId() == categoryId) {
                n++;
            }
        }
        return n;
    }

    // ---- answers ----

    /**
     * Checks and normalizes an answer without storing it: the question must exist
     * (QUESTION_NOT_FOUND) and the value must be one of its possibilities (ANSWER_INVALID);
     * accepted = 0 defaults to the chosen value, other bits are dropped; importance outside 1-3
     * becomes 2.
     */
    public Answer check(int userId, int questionId, int value, int accepted, int importance, Instant time)
            throws ApiError {
        Question q = questions.get(questionId);
        if (q == null) {
            throw new ApiError("QUESTION_NOT_FOUND", "Diese Frage gibt es nicht.");
        }
        boolean valid = false;
        for (Possibility p : q.possibilities()) {
            valid |= p.value() == value;
        }
        if (!valid) {
            throw new ApiError("ANSWER_INVALID", "Bitte wähle eine der Antworten.");
        }
        accepted &= q.allValues();
        if (accepted == 0) {
            accepted = value;
        }
        if (importance < 1 || importance > 3) {
            importance = 2;
        }
        return new Answer(userId, questionId, value, accepted, importance, time);
    }

    /** Stores (or changes) a member's answer after {@link #check}; un-skips the question. */
    public Answer answer(int userId, int questionId, int value, int accepted, int importance) throws ApiError {
        synchronized (store) {
            Answer a = check(userId, questionId, value, accepted, importance, store.now());
            put(a);
            return a;
        }
    }

    /** Marks a question as skipped for a member (QUESTION_NOT_FOUND for an unknown id). */
    public void skip(int userId, int questionId) throws ApiError {
        synchronized (store) {
            if (!questions.containsKey(questionId)) {
                throw new ApiError("QUESTION_NOT_FOUND", "Diese Frage gibt es nicht.");
            }
            skipped.computeIfAbsent(userId, k -> new HashSet<>()).add(questionId);
        }
    }

    /** The member's answer to a question, or null. */
    public Answer answerOf(int userId, int questionId) {
        synchronized (store) {
            TreeMap<Integer, Answer> m = answers.get(userId);
            return m == null ? null : m.get(questionId);
        }
    }

    /** questionId -> answer of a member, ordered by question id (a copy). */
    public Map<Integer, Answer> answersOf(int userId) {
        synchronized (store) {
            TreeMap<Integer, Answer> m = answers.get(userId);
            return m == null ? new TreeMap<>() : new TreeMap<>(m);
        }
    }

    /** How many questions a member answered in a category (0 = all). */
    public int answeredCount(int userId, int categoryId) {
        int n = 0;
        for (Answer a : answersOf(userId).values()) {
            if (categoryId == 0 || questions.get(a.questionId()).categoryId() == categoryId) {
                n++;
            }
        }
        return n;
    }

    /** Ids of questions both members answered, in id order. */
    public List<Integer> common(int userA, int userB) {
        Map<Integer, Answer> b = answersOf(userB);
        List<Integer> out = new ArrayList<>();
        for (Integer id : answersOf(userA).keySet()) {
            if (b.containsKey(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * The next questions for a member: neither answered nor skipped, in the given categories
     * (empty/null or containing 0 = all), in id order, at most max.
     */
    public List<Question> nextQuestions(int userId, Collection<Integer> categoryIds, int max) {
        synchronized (store) {
            boolean all = categoryIds == null || categoryIds.isEmpty() || categoryIds.contains(0);
            Map<Integer, Answer> mine = answers.getOrDefault(userId, new TreeMap<>());
            Set<Integer> skips = skipped.getOrDefault(userId, Set.of());
            List<Question> out = new ArrayList<>();
            for (Question q : questions.values()) {
                if (out.size() >= max) {
                    break;
                }
                if ((all || categoryIds.contains(q.categoryId())) && !mine.containsKey(q.id())
                        && !skips.contains(q.id())) {
                    out.add(q);
                }
            }
            return out;
        }
    }

    /**
     * Reads answers in the registration/onboarding shape
     * {@code [{question_id, answer_values, accepted_answers, importance}]} (each checked as in
     * {@link #check}) into questionId -> answer, for userId (0 for a not yet registered user).
     */
    public Map<Integer, Answer> parseAnswers(int userId, JsonNode array) throws ApiError {
        Map<Integer, Answer> out = new TreeMap<>();
        if (array == null || array.isNull()) {
            return out;
        }
        Instant now = store.now();
        for (JsonNode n : array) {
            Answer a = check(userId, n.path("question_id").asInt(), n.path("answer_values").asInt(),
                    n.path("accepted_answers").asInt(), n.path("importance").asInt(2), now);
            out.put(a.questionId(), a);
        }
        return out;
    }

    /** Stores parsed answers for a (newly registered) member. */
    public void importAnswers(int userId, Map<Integer, Answer> parsed) {
        synchronized (store) {
            for (Answer a : parsed.values()) {
                put(new Answer(userId, a.questionId(), a.value(), a.accepted(), a.importance(), a.time()));
            }
        }
    }

    private void put(Answer a) {
        answers.computeIfAbsent(a.userId(), k -> new TreeMap<>()).put(a.questionId(), a);
        Set<Integer> s = skipped.get(a.userId());
        if (s != null) {
            s.remove(a.questionId());
        }
    }

    // ---- match ----

    /** Match percentage (0-100, whole numbers) of two members; 0 when they have no answered question in common. */
    public double match(int userA, int userB) {
        return match(answersOf(userA), answersOf(userB));
    }

    /** Match percentage of a set of answers (e.g. a temp user's) with a member. */
    public double match(Map<Integer, Answer> answersA, int userB) {
        return match(answersA, answersOf(userB));
    }

    /**
     * For each question both answered, each side scores its importance weight (1/10/50) if the
     * other's answer is among the answers it accepts, out of the weights it could score. The
     * result is the geometric mean of both sides' shares, as a percentage.
     */
    public static double match(Map<Integer, Answer> a, Map<Integer, Answer> b) {
        double gotA = 0, maxA = 0, gotB = 0, maxB = 0;
        for (Answer x : a.values()) {
            Answer y = b.get(x.questionId());
            if (y == null) {
                continue;
            }
            int wa = WEIGHTS[x.importance()];
            int wb = WEIGHTS[y.importance()];
            maxA += wa;
            maxB += wb;
            if ((x.accepted() & y.value()) != 0) {
                gotA += wa;
            }
            if ((y.accepted() & x.value()) != 0) {
                gotB += wb;
            }
        }
        if (maxA == 0 || maxB == 0) {
            return 0;
        }
        return Math.round(100 * Math.sqrt((gotA / maxA) * (gotB / maxB)));
    }

    // ---- answer requests ----

    /** Records that `from` asked `to` to answer questions. */
    public void recordRequest(int fromUserId, int toUserId) {
        synchronized (store) {
            requests.computeIfAbsent(toUserId, k -> new HashSet<>()).add(fromUserId);
        }
    }

    /** Whether `from` has asked `to` to answer questions. */
    public boolean requested(int fromUserId, int toUserId) {
        synchronized (store) {
            return requests.getOrDefault(toUserId, Set.of()).contains(fromUserId);
        }
    }

    /** Ids of the members who asked `to` to answer questions. */
    public Set<Integer> requestsFor(int toUserId) {
        synchronized (store) {
            return new HashSet<>(requests.getOrDefault(toUserId, Set.of()));
        }
    }

    // ---- JSON shapes the app reads (QuizData) ----

    /** {question_id, question, qa_cat_id, answers:[{answer_id, question_id, answer, value}]}. */
    public static ObjectNode questionJson(Question q) {
        ObjectNode o = Json.object();
        o.put("question_id", q.id());
        o.put("question", q.text());
        o.put("qa_cat_id", q.categoryId());
        ArrayNode ps = o.putArray("answers");
        for (Possibility p : q.possibilities()) {
            ObjectNode po = ps.addObject();
            po.put("answer_id", p.answerId());
            po.put("question_id", q.id());
            po.put("answer", p.text());
            po.put("value", p.value());
        }
        return o;
    }

    /** {user_id, question_id, answers (value), importance, ctime, skipped, deleted, accepted_answers, answerable, answerable_in}. */
    public static ObjectNode answerJson(Answer a) {
        ObjectNode o = Json.object();
        o.put("user_id", a.userId());
        o.put("question_id", a.questionId());
        o.put("answers", a.value());
        o.put("importance", a.importance());
        o.put("ctime", CTIME.format(a.time()));
        o.put("skipped", false);
        o.put("deleted", false);
        o.put("accepted_answers", a.accepted());
        o.put("answerable", true);
        o.put("answerable_in", 0);
        return o;
    }

    /** [{qa_cat_id, name, cnt}] with cnt = the member's answered questions per category (userId 0: question counts). */
    public ArrayNode categoriesJson(int userId) {
        ArrayNode arr = Json.array();
        for (Category c : categories) {
            ObjectNode o = arr.addObject();
            o.put("qa_cat_id", c.id());
            o.put("name", c.name());
            o.put("cnt", userId == 0 ? questionCount(c.id()) : answeredCount(userId, c.id()));
        }
        return arr;
    }
}
