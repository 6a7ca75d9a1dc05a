// Part of the backend replacement (stubs/) for local runs and tests: the quiz game's methods (qagame.*) on the QUIZ module.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * qagame.getCategories, getNextQuestion, answer, skipQuestion, getQAUserOverview, getAnswerd,
 * sendAnswerRequest. (getOnboarding / findTopMatchesForTempUser / getFilteredTopMatches live with
 * onboarding and the match list.)
 */
public final class QuizHandlers {
    /** The quiz parts of vcard.getSimpleProfileData's relationstocurrentuser. */
    private static final ProfileModule.RelationPart RELATION = QuizHandlers::relation;

    private QuizHandlers() {
    }

    public static void register(Api api) {
        api.register("qagame.getCategories", true, QuizHandlers::getCategories);
        api.register("qagame.getNextQuestion", true, QuizHandlers::getNextQuestion);
        api.register("qagame.answer", true, QuizHandlers::answer);
        api.register("qagame.skipQuestion", true, QuizHandlers::skipQuestion);
        api.register("qagame.getQAUserOverview", true, QuizHandlers::getQAUserOverview);
        api.register("qagame.getAnswerd", true, QuizHandlers::getAnswered);
        api.register("qagame.sendAnswerRequest", true, QuizHandlers::sendAnswerRequest);
        ProfileModule.addRelationPart(RELATION);
    }

    /** match.match = the quiz match, qa_request_send = the viewer asked the member to answer questions. */
    static void relation(Store store, Member viewer, Member target, ObjectNode relation) {
        QuizModule quiz = QuizModule.of(store);
        relation.put("qa_request_send", quiz.requested(viewer.userId, target.userId));
        relation.putObject("match").put("match", quiz.match(viewer.userId, target.userId));
    }

    /** {categories:[{qa_cat_id, name, cnt = questions in it}]}. */
    static ObjectNode getCategories(Call call) {
        ObjectNode out = call.reply();
        out.set("categories", QuizModule.of(call.store()).categoriesJson(0));
        return out;
    }

    /** {questions:[question]}: the caller's next unanswered, unskipped questions (per_page, default 1). */
    static ObjectNode getNextQuestion(Call call) {
        QuizModule quiz = QuizModule.of(call.store());
        int max = Math.max(1, call.integer("per_page", 1));
        ArrayNode questions = Json.array();
        for (QuizModule.Question q : quiz.nextQuestions(call.member().userId, categories(call), max)) {
            questions.add(QuizModule.questionJson(q));
        }
        ObjectNode out = call.reply();
        out.set("questions", questions);
        return out;
    }

    /** Stores (or changes) the caller's answer; {answer}. */
    static ObjectNode answer(Call call) throws ApiError {
        QuizModule.Answer a = QuizModule.of(call.store()).answer(call.member().userId, call.integer("question_id", 0),
                call.integer("answer_values", 0), call.integer("accepted_answers", 0), call.integer("importance", 2));
        ObjectNode out = call.reply();
        out.set("answer", QuizModule.answerJson(a));
        return out;
    }

    static ObjectNode skipQuestion(Call call) throws ApiError {
        QuizModule.of(call.store()).skip(call.member().userId, call.integer("question_id", 0));
        return call.reply();
    }

    /**
     * The profile Q&A tab: {user_qa_cnt, mutual_num, username, answer_request_send,
     * categories:[{qa_cat_id, name, cnt = answered}]} (for another member only categories they answered in).
     */
    static ObjectNode getQAUserOverview(Call call) throws ApiError {
        Member me = call.member();
        Member user = target(call);
        QuizModule quiz = QuizModule.of(call.store());
        ObjectNode out = call.reply();
        out.put("user_qa_cnt", quiz.answeredCount(user.userId, 0));
        out.put("mutual_num", quiz.common(me.userId, user.userId).size());
        out.put("username", user.username);
        out.put("answer_request_send", quiz.requested(me.userId, user.userId));
        ArrayNode cats = quiz.categoriesJson(user.userId);
        if (user != me) {
            for (int i = cats.size() - 1; i >= 0; i--) {
                if (cats.get(i).get("cnt").asInt() == 0) {
                    cats.remove(i);
                }
            }
        }
        out.set("categories", cats);
        return out;
    }

    /**
     * include_own false: the member's (normally the caller's) answered questions in the categories,
     * their answer in "answer". include_own true: the questions the member answered, their answer in
     * "answer" and the caller's in "current_user" (when answered), plus user_infos [caller, member]
     * and match_factor.
     */
    static ObjectNode getAnswered(Call call) throws ApiError {
        Member me = call.member();
        Member user = target(call);
        boolean includeOwn = call.bool("include_own", false);
        QuizModule quiz = QuizModule.of(call.store());
        List<Integer> cats = categories(call);
        boolean all = cats.isEmpty() || cats.contains(0);
        Map<Integer, QuizModule.Answer> theirs = quiz.answersOf(user.userId);
        Map<Integer, QuizModule.Answer> mine = quiz.answersOf(me.userId);
        ArrayNode questions = Json.array();
        for (QuizModule.Answer a : theirs.values()) {
            QuizModule.Question q = quiz.question(a.questionId());
            if (!all && !cats.contains(q.categoryId())) {
                continue;
            }
            ObjectNode o = QuizModule.questionJson(q);
            o.put("answer_for", user.userId);
            o.set("answer", QuizModule.answerJson(a));
            QuizModule.Answer own = mine.get(q.id());
            o.put("answered", own != null);
            if (includeOwn && own != null) {
                o.set("current_user", QuizModule.answerJson(own));
            }
            questions.add(o);
        }
        ObjectNode out = call.reply();
        out.set("questions", questions);
        if (includeOwn) {
            Store store = call.store();
            ArrayNode infos = out.putArray("user_infos");
            infos.add(me.publicJson(call.mediaBase(), store.today()));
            infos.add(user.publicJson(call.mediaBase(), store.today()));
            out.put("match_factor", quiz.match(me.userId, user.userId));
        }
        return out;
    }

    /** Records that the caller asked the member to answer questions. */
    static ObjectNode sendAnswerRequest(Call call) throws ApiError {
        Member me = call.member();
        Member user = target(call);
        if (user == me) {
            throw new ApiError("USER_IS_MYSELF");
        }
        QuizModule.of(call.store()).recordRequest(me.userId, user.userId);
        return call.reply();
    }

    /** The member named by user_id (default: the caller); USER_NOT_FOUND when unknown or cancelled. */
    private static Member target(Call call) throws ApiError {
        int id = call.integer("user_id", call.member().userId);
        Member m = call.store().byId(id);
        if (m == null || m.cancelled) {
            throw new ApiError("USER_NOT_FOUND");
        }
        return m;
    }

    /** The "categories" parameter (array or single number) as ids; empty when absent. */
    private static List<Integer> categories(Call call) {
        List<Integer> ids = new ArrayList<>();
        JsonNode n = call.param("categories");
        if (n == null) {
            return ids;
        }
        if (n.isArray()) {
            for (JsonNode c : n) {
                ids.add(c.asInt());
            }
        } else {
            ids.add(n.asInt());
        }
        return ids;
    }
}
