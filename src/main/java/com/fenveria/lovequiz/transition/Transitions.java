/*
 * Builds the app's screen transitions: a launcher that passes numeric start and end values to
 * another activity alongside shared-element animations, a page transformer that shrinks and fades
 * neighbouring ViewPager pages, and a radio listener that animates colours on selection. On the
 * sending side, ActivityTransition takes a PropertyList through setProperties, which packs each
 * TransitionProperty into a Bundle and records its view as a shared element. start() then launches
 * the target activity with that Bundle. On the receiving side, create(activity) unpacks the same
 * Bundle into ValuePair objects that getValue hands out by TransitionKey.
 */
package com.fenveria.lovequiz.transition;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;

import com.fenveria.lovequiz.CustomViews.EnhancedRadioGroup;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Transitions {

    /**
     * Sending side: the returned transition owns an Intent to the target class and stays empty
     * until setProperties is called.
     */
    public static ActivityTransition newTransition(Activity activity, Class<?> target){
        return new ActivityTransition(activity, target);
    }

    public static ViewPager.PageTransformer newPageTransformer(){
        return new ScalePageTransformer();
    }

    public static ColorRadioListener newColorListener(){
        return new ColorRadioListener();
    }

    /**
     * Receives selection changes from EnhancedRadioGroup and animates background and text colour
     * from whatever the radio shows now, so an interrupted animation continues from its current
     * colour.
     */
    public static final class ColorRadioListener implements EnhancedRadioGroup.TransitionListener{

        private ArgbEvaluator evaluator = new ArgbEvaluator();
        private Context context;

        private ColorRadioListener(){
            context = LoveQuiz.getContext();
        }

        @Override
        public void onDeselected(View radio, int position) {
            // The end value -1 is the int with all ARGB bits set, that is opaque white, so
            // deselected radios fade to a white background while the text returns to the primary
            // colour.
            animateBackground(radio, getBackgroundColor(radio), -1);
            animateTextColor(radio, getTextColor(radio), context.getResources().getColor(R.color.colorPrimary));
        }

        @Override
        public void onSelected(View radio, int position) {
            animateBackground(radio, getBackgroundColor(radio), context.getResources().getColor(R.color.colorPrimary));
            animateTextColor(radio, getTextColor(radio), context.getResources().getColor(R.color.white));
        }

        /**
         * ArgbEvaluator interpolates each colour channel separately, giving a 100 ms blend between
         * the two colour ints.
         */
        private void animateBackground(final View target, int start, int end){
            ValueAnimator background = ValueAnimator.ofObject(evaluator, start, end);
            background.setDuration(100);
            background.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    target.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });

            background.start();
        }

        /**
         * Only RadioButton has a text colour to change; other views are left alone, and the text
         * animation is shorter than the background one.
         */
        private void animateTextColor(View target, int start, int end){
            if(target instanceof RadioButton) {
                final RadioButton t = (RadioButton) target;
                ValueAnimator textColor = ValueAnimator.ofObject(evaluator, start, end);
                textColor.setDuration(75);
                textColor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        t.setTextColor((Integer)animation.getAnimatedValue());
                    }
                });

                textColor.start();
            }
        }

        private int getBackgroundColor(View radio){
            Drawable background = radio.getBackground();
            // Backgrounds that are not plain colours report -1, so the animation starts from
            // opaque white.
            return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
        }

        private int getTextColor(View radio){
            // The gray fallback never becomes visible, because animateTextColor ignores views that
            // are not RadioButtons.
            if(radio instanceof RadioButton)
                return ((RadioButton)radio).getCurrentTextColor();
            else
                return Color.GRAY;
        }
    }

    /**
     * Maps a page's position relative to the centre (0 is centred, -1 and 1 are one full page
     * away) to scale, horizontal shift and alpha.
     */
    private static class ScalePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {

            final float MIN_ALPHA = 0.7f;
            final float ALPHA_RANGE = .3f;
            final float MIN_SCALE = 0.85F;

            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            // Pages beyond one page away only get alpha 0; their scale and translation stay as
            // last set.
            if (position < -1.0F) {
                // This page is way off-screen to the left.
                page.setAlpha(0.0F);
            } else if (position <= 1.0F) { // [-1,1]
                // L(eft page), c(enter page) & r(ight page)
                // position might be between (l to c) or (c to r)
                // note - we don't know which in the following 2 lines
                // We want to scale the page size by not more than max(0.85,.15)=0.85 %
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // amt of y we must push down/up to center a smaller/larger height
                float vMargin = pageHeight * (1 - scaleFactor) / 2;
                // amt of x we must push in/out to center smaller/larger width
                // negate the margin if the neighour is to the left/right (because
                // we're dealing with reverse x axis directions)
                float hMargin = pageWidth * (1 - scaleFactor) / 2;
                // but then still, if we're dealing with a left/right neighbour, we
                // negate again to restore right direction!
                float translationX = (position < 0) ? (hMargin - vMargin / 2) : (-hMargin + vMargin / 2);

                //  Apply results
                page.setTranslationX(translationX);
                // Example: at position 0.1 the scale is max(0.85, 0.9) = 0.9, so each margin is 5%
                // of the page size and the page shifts by -hMargin + vMargin / 2. From |position|
                // 0.15 outward the scale stays at 0.85.
                page.setScaleX(scaleFactor);
                // Alpha rises linearly with scale: 0.85 gives 0.7, 0.9 gives 0.7 + (0.05 / 0.15) *
                // 0.3 = 0.8, and 1 gives 1.0.
                page.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * ALPHA_RANGE);
            } else {
                //  This page is way off-screen to the right
                page.setAlpha(0.0F);
            }
        }
    }

    /**
     * Holds the start and end values read back on the receiving side; either value is null when
     * the sender did not supply it or supplied an unsupported type.
     */
    public static class ValuePair<T>{

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ValuePair[")
                    .append(name)
                    .append("]{")
                    .append("mStartValue=")
                    .append(startValue)
                    .append(", mEndValue=")
                    .append(endValue)
                    .append('}');

            return builder.toString();
        }

        private String name;

        private T endValue;
        private T startValue;

        /**
         * The cast is unchecked, so a wrong type parameter only fails when the caller uses the
         * returned value.
         */
        @SuppressWarnings("unchecked")
        private void setEndValue(Object value){
            this.endValue = (T) value;
        }

        @SuppressWarnings("unchecked")
        private void setStartValue(Object value){
            this.startValue = (T) value;
        }

        public T getEndValue(){
            return endValue;
        }

        public T getStartValue(){
            return startValue;
        }

        private ValuePair(String name){
            this.name = name;
        }
    }

    /**
     * Ordered list of properties given to ActivityTransition.setProperties; the order decides the
     * order of shared elements.
     */
    public static class PropertyList{
        private ArrayList<TransitionProperty> properties;

        /**
         * Null properties are dropped silently.
         */
        public void add(TransitionProperty property){
            if(property != null)
                properties.add(property);
        }

        private ArrayList<TransitionProperty> getProperties(){
            return properties;
        }

        public PropertyList(){
            properties = new ArrayList<>();
        }
    }

    /**
     * One shared view with its transition name, plus an optional key and numeric start and end
     * values sent to the next activity.
     */
    public static class TransitionProperty{
        public TransitionProperty(View view, String name){
            this.view = view;
            this.name = name;
        }

        public TransitionProperty(View view, String name, TransitionKey key){
            this.view = view;
            this.name = name;
            this.key = key;
        }

        public TransitionProperty(View view, String name, TransitionKey key, Object startValue, Object endValue){
            this.view = view;
            this.name = name;
            this.key = key;
            this.startValue = startValue;
            this.endValue = endValue;
        }

        private View view = null;
        private String name = null;
        private TransitionKey key = null;

        private Object startValue = null;
        private Object endValue = null;

        private Object getEndValue(){
            return endValue;
        }

        private Object getStartValue(){
            return startValue;
        }

        private String getName(){
            return name;
        }

        private TransitionKey getKey(){
            return key;
        }

        private View getView(){
            return view;
        }
    }

    /**
     * Works in two modes. Built through newTransition, it holds an Intent, extras and shared views
     * to launch from. Built through create, it only holds the values decoded from the incoming
     * Intent, and activity, intent and extras stay null.
     */
    public static class ActivityTransition{

        private ArrayList<Pair<View, String>> sharedViews;
        private Map<String, ValuePair> values;

        /**
         * Set by start() and cleared 350 ms later, so callers can ignore repeated launch requests
         * during that window.
         */
        private boolean started;

        private Handler handler;

        private Intent intent;
        private Bundle extras;
        private Activity activity;

        public synchronized boolean isStarted(){
            return started;
        }

        /**
         * Only the receiving mode ever fills values, so a sending transition always reports false.
         */
        public boolean hasValues(){
            return values.size() > 0;
        }

        /**
         * In receiving mode the null fields make this return without launching anything, after
         * started has already been set.
         */
        public synchronized void start(){
            started = true;
            if(activity == null || intent == null || extras == null)
                return;

            intent.putExtra("values", extras);

            // Every recorded view becomes a shared element matched by its transition name in the
            // target layout.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedViews.toArray(new Pair[sharedViews.size()]));
            ContextCompat.startActivity(activity, intent, options.toBundle());

            // The Handler runs this on the looper of the thread that built the transition,
            // typically the UI thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    started = false;
                }
            }, 350);
        }

        /**
         * new Handler() binds to the calling thread's Looper, so this must be constructed on a
         * thread that has one.
         */
        private ActivityTransition(Activity activity, Class<?> target){
            super();
            sharedViews = new ArrayList<>();

            values = new HashMap<>();

            started = false;

            handler = new Handler();

            intent = new Intent(activity, target);
            extras = new Bundle();

            this.activity = activity;
        }

        /**
         * Receiving side: reads the values passed by a previous start() from the activity's own
         * Intent.
         */
        public static ActivityTransition create(Activity target){
            return new ActivityTransition(target);
        }

        /**
         * The lookup uses the key's string, so NONE, whose string is null, only matches if a null
         * key was stored.
         */
        public boolean containsKey(TransitionKey key){
            return values.containsKey(key.getKey());
        }

        /**
         * Clearing first makes each call replace any earlier properties rather than add to them;
         * an empty list throws. A view is shared even when its property carries no key.
         */
        public void setProperties(PropertyList list){
            extras.clear();
            sharedViews.clear();

            ArrayList<TransitionProperty> properties = list.getProperties();

            if(properties.size() == 0)
                throw new IllegalArgumentException("No properties supplied");

            for (int i = 0; i < properties.size(); i++) {
                TransitionProperty property = properties.get(i);
                addSharedView(property.getName(), property.getView());

                putProperty(property);
            }
        }

        /**
         * Each entry of the incoming "values" Bundle becomes one ValuePair named by its key
         * string.
         */
        private ActivityTransition(Activity activity){
            super();

            sharedViews = new ArrayList<>();

            values = new HashMap<>();

            started = false;

            handler = new Handler();

            final Intent intent = activity.getIntent();
            Bundle extras = intent.getBundleExtra("values");
            // Without a "values" extra the transition stays empty and hasValues() returns false.
            if(extras == null)
                return;

            Set<String> keys = extras.keySet();
            for(String k : keys){
                // An entry whose value is not a Bundle still gets a ValuePair, with both values
                // null.
                ValuePair pair = new ValuePair(k);
                Bundle bundle = extras.getBundle(k);

                if(bundle != null){
                    Set<String> subKeys = bundle.keySet();
                    for(String key : subKeys){
                        if(key != null) {
                            if(key.equals("startValue"))
                                pair.setStartValue(bundle.get("startValue"));
                            if(key.equals("endValue"))
                                pair.setEndValue(bundle.get("endValue"));
                        }
                    }
                }

                values.put(k, pair);
            }
        }

        public Intent getIntent(){
            return intent;
        }

        /**
         * T is chosen by the caller; it must match the type the sender stored (Integer, Float or
         * Double), or use of the result fails with ClassCastException. Returns null for keys not
         * received.
         */
        @SuppressWarnings("unchecked")
        public <T> ValuePair<T> getValue(TransitionKey key){
            return (ValuePair<T>) values.get(key.getKey());
        }

        /**
         * Properties without a key string, including NONE, put nothing in the extras.
         */
        private void putProperty(TransitionProperty property){
            if(property.getKey() != null && property.getKey().getKey() != null){
                Bundle values = new Bundle();

                Object startValue = property.getStartValue();
                Object endValue = property.getEndValue();

                // Only Integer, Float and Double are written, so any other type, or a null value,
                // reaches the receiver as null.
                if(startValue instanceof Integer) values.putInt("startValue", (Integer)startValue);
                if(startValue instanceof Float) values.putFloat("startValue", (Float)startValue);
                if(startValue instanceof Double) values.putDouble("startValue", (Double)startValue);

                if(endValue instanceof Integer) values.putInt("endValue", (Integer)endValue);
                if(endValue instanceof Float) values.putFloat("endValue", (Float)endValue);
                if(endValue instanceof Double) values.putDouble("endValue", (Double)endValue);

                // Two properties with the same key leave only the later bundle in the extras.
                extras.putBundle(property.getKey().getKey(), values);

            }
        }

        private void addSharedView(String name, View view){
            sharedViews.add(new Pair<>(view, name));
        }

    }

    /**
     * Each constant's string is the Bundle key under which its values travel between activities.
     */
    public enum TransitionKey{

        IMAGE_RADIUS("imageRadius"),
        TEXT_SIZE("textSize"),
        ONLY_TRANSFORM("onlyTransform"),
        TRANSFORM_AND_PADDING("transformAndPadding"),
        SIMPLE_BOUNDS("circularBounds"),
        BADGE("badge"),
        /**
         * NONE has no string, so putProperty skips it and it can only mark a shared view without
         * passing values.
         */
        NONE(null);

        private final String key;
        TransitionKey(String key){
            this.key = key;
        }

        public String getKey(){
            return key;
        }
    }
}
