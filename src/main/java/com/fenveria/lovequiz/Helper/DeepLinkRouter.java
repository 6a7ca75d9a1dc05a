/*
 * Turns the data URI of an incoming Intent into one Route plus named parameters, and hands both to
 * the subclass through onRouteMatched. The constructor only parses and stores the URI, and
 * dispatch must be called afterwards to do the matching. Each path is tested with Pattern.matches,
 * so a route's regex must cover the whole path. Values come either from a pattern's first capture
 * group via extractParam or from the URI's query parameters. The map and the chosen route are
 * fields, so they persist across repeated dispatch calls.
 */
package com.fenveria.lovequiz.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DeepLinkRouter {

    private Uri uri;
    /**
     * Keys are username, thread_id, key and token. A query parameter that is absent from the URI
     * is stored as a null value, because Uri.getQueryParameter returns null in that case.
     */
    private HashMap<String,String> params = new HashMap<String,String>();
    /**
     * Stays null until some pattern matches and is never reset, so a later dispatch that matches
     * nothing reports the earlier route again.
     */
    private Route currentRoute;

    public DeepLinkRouter(Context context, Intent intent){

        // The cast throws ClassCastException for a non-Activity context, so the router has to be
        // built with an Activity.
        Activity activity = (Activity) context;

        // When the Intent has no data, uri stays null, so dispatch may only be called for Intents
        // that carry a data URI.
        if(intent.getData() != null) {
            try {
                uri = Uri.parse(intent.getData().toString());
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    private boolean matchesRoute(String path, Route route){
        return Pattern.matches(route.getPattern(),path);
    }

    /**
     * Every check runs and none stops the chain. No two tested patterns can match the same whole
     * path, so at most one branch sets currentRoute, and params gains only that branch's keys.
     */
    public void dispatch()
    {
        String path = uri.getPath();
        if(matchesRoute(path,Route.MY_PROFILE)){
            //my profile
            currentRoute = Route.MY_PROFILE;
        }

        // Example: /vcard/anna/ matches here and extractParam yields anna. A bare /vcard/ matches
        // only MY_PROFILE, because this pattern needs another slash after the group.
        if(matchesRoute(path,Route.USER_PROFILE)){
            //profile
            String username = extractParam(path,Route.USER_PROFILE);
            params.put("username",username);
            currentRoute = Route.USER_PROFILE;
        }

        if(matchesRoute(path, Route.FAVORITES)){
            //favorites
            currentRoute = Route.FAVORITES;
        }

        if(matchesRoute(path, Route.VISITORS)){
            //visitors
            currentRoute = Route.VISITORS;
        }

        if(matchesRoute(path, Route.SMILEYS)){
            //smileys
            currentRoute = Route.SMILEYS;
        }

        if(matchesRoute(path, Route.MESSAGES)){
            //messages
            currentRoute = Route.MESSAGES;
        }

        if(matchesRoute(path, Route.TOP_MATCHES)){
            //top matches
            currentRoute = Route.TOP_MATCHES;
        }

        if(matchesRoute(path, Route.QA_GAME)){
            //question game
            currentRoute = Route.QA_GAME;
        }

        // The (.*) group is greedy, so /nachrichten/42/7/ stores thread_id 42/7, while a bare
        // /nachrichten/ goes to MESSAGES.
        if(matchesRoute(path, Route.MESSAGE_THREAD)){
            //message thread
            String threadID = extractParam(path,Route.MESSAGE_THREAD);
            params.put("thread_id",threadID);
            currentRoute = Route.MESSAGE_THREAD;
        }

        // This pattern has no group, so the value comes from the query string:
        // /verifyemail/?key=abc stores key abc.
        if(matchesRoute(path, Route.VERIFY_EMAIL)){
            //email verification
            String key = uri.getQueryParameter("key");
            params.put("key",key);
            currentRoute = Route.VERIFY_EMAIL;
        }

        if(matchesRoute(path, Route.PREMIUM_FEATURES)){
            //premium features
            currentRoute = Route.PREMIUM_FEATURES;
        }

        if(matchesRoute(path,Route.GET_PREMIUM)){
            //get premium
            currentRoute = Route.GET_PREMIUM;
        }

        if(matchesRoute(path, Route.SETTINGS)){
            //settings
            currentRoute = Route.SETTINGS;
        }

        if(matchesRoute(path, Route.HELP)){
            //help
            currentRoute = Route.HELP;
        }

        if(matchesRoute(path, Route.TERMS)){
            //terms
            currentRoute = Route.TERMS;
        }

        if(matchesRoute(path, Route.PRIVACY)){
            //privacy
            currentRoute = Route.PRIVACY;
        }

        if(matchesRoute(path, Route.IMPRINT)){
            //imprint
            currentRoute = Route.IMPRINT;
        }

        if(matchesRoute(path,Route.FORGOT_PASSWORD)){
            //forgot password
            currentRoute = Route.FORGOT_PASSWORD;
        }

        if(matchesRoute(path,Route.RESET_PASSWORD)){
            //reset password
            currentRoute = Route.RESET_PASSWORD;
            params.put("token",uri.getQueryParameter("chk"));
            params.put("username", uri.getQueryParameter("username"));
        }

        if(matchesRoute(path,Route.PHOTO_FLIRT)){
            //photo flirt
            currentRoute = Route.PHOTO_FLIRT;
        }

        if(matchesRoute(path,Route.PHOTO_FLIRT_MATCHES)){
            //photo flirt matches
            currentRoute = Route.PHOTO_FLIRT_MATCHES;
        }

        if(matchesRoute(path,Route.PHOTO_FLIRT_LIKES)){
            //photo flirt likes
            currentRoute = Route.PHOTO_FLIRT_LIKES;
        }

        if(matchesRoute(path, Route.LOGIN)){
            //login
            currentRoute = Route.LOGIN;
        }

        // Called even when nothing matched, in which case the route is null or left over from an
        // earlier dispatch; the map passed is the same instance that dispatch fills.
        onRouteMatched(currentRoute,params);
    }

    /**
     * Runs the route's regex again with find and returns capture group 1 of the first match, or
     * null when nothing is found; the loop returns on its first pass. The pattern must have a
     * group, otherwise group(1) throws IndexOutOfBoundsException.
     */
    private String extractParam(String path, Route route){
        Pattern pattern = Pattern.compile(route.getPattern());
        Matcher matcher = pattern.matcher(path);
        while(matcher.find()){
            return matcher.group(1);
        }
        return null;
    }

    public abstract void onRouteMatched(Route route, HashMap<String,String> params);

    /**
     * Each constant holds a regex that dispatch matches against the whole path from Uri.getPath,
     * which excludes the query string.
     */
    public enum Route {
        MY_PROFILE("/vcard/$"),
        USER_PROFILE("/vcard/(.*)/$"),
        FAVORITES("^/favoriten/$"),
        VISITORS("^/besucher/$"),
        SMILEYS("^/smileys/$"),
        MESSAGES("^/nachrichten/$"),
        MESSAGE_THREAD("^/nachrichten/(.*)/$"),
        QUESTION_FLIRT("^/fragenflirt$"),
        QUESTION_FLIRT_MATCHES("^/fragenflirt/topmatches.html$"),
        QUESTION_FLIRT_ANSWERED("^/fragenflirt/beantwortet.html$"),
        PHOTO_FLIRT("^/fotoflirt$"),
        PHOTO_FLIRT_MATCHES("^/fotoflirt/wunschflirts.html$"),
        PHOTO_FLIRT_LIKES("^/fotoflirt/wem-gefalle-ich.html$"),
        TOP_MATCHES("^/fragenflirt/topmatches.html$"),
        QA_GAME("^/fragenflirt/$"),
        GET_PREMIUM("^/premium-werden/(.*)$"),
        PREMIUM_FEATURES("^/premium-mitgliedschaft.html$"),
        SETTINGS("^/einstellungen/$"),
        SETTINGS_NOTIFICATIONS("^/einstellungen/notifications.html$"),
        HELP("^/hilfe/$"),
        PRIVACY("^/datenschutz.html$"),
        TERMS("^/agb.html$"),
        IMPRINT("^/impressum.html$"),
        VERIFY_EMAIL("^/verifyemail/$"),
        FORGOT_PASSWORD("^/passwort-vergessen/$"),
        RESET_PASSWORD("^/passwort-zur\u00fccksetzen/$"),
        LOGIN("^/login/$");

        private String pattern;

        Route(String pattern)
        {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }
}
