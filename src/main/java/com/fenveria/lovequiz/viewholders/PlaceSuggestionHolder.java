package com.fenveria.lovequiz.viewholders;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.model.Place;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Place suggestion row. The header reads "name, region" and the footer shows the description.
 * highlightMatch bolds the parts that match the query.
 */
public class PlaceSuggestionHolder extends BaseViewHolder {

    /* Views */
    private LinearLayout container;
    private TextView headerText;
    private TextView footerText;

    /* Text */
    private SpannableString nameSpannable;
    private SpannableString regionSpannable;

    private Place suggestion;

    public PlaceSuggestionHolder(final View view) {
        super(view);

        /* Analyse layout views */
        container = (LinearLayout)view.findViewById(R.id.location_item_container);
        headerText = (TextView)view.findViewById(R.id.location_item_header);
        footerText = (TextView)view.findViewById(R.id.location_item_footer);
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric, e.g. "10115", "1.5", "-3" or "1e3". A
     * null string returns false.
     */
    private static boolean isNumeric(String string) {
        try {
            Double.parseDouble(string);
        } catch (NumberFormatException | NullPointerException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Must run before highlightMatch, which does nothing until a place is stored. For example,
     * name "Lyon" and region "Rhône" give the header "Lyon, Rhône".
     */
    public void bind(final Place suggestion) {
        /* Set header and footer values */
        nameSpannable = new SpannableString(suggestion.getName() == null ? "" : suggestion.getName());
        regionSpannable = new SpannableString(suggestion.getCity() == null ? "" : suggestion.getCity());

        // concat keeps the spans of its parts, so bold set on either spannable survives into the
        // header.
        headerText.setText(TextUtils.concat(nameSpannable, ", ", regionSpannable));
        footerText.setText(suggestion.getCountryName());

        /* Save reference to suggesting object */
        this.suggestion = suggestion;
    }

    /**
     * This method highlights the string which matches with the entered query.
     * It can be configured to check for match on name or region based on the entered query text.
     * If query consits only of numbers it will be checked against name field (name)
     * of holder. Otherwise matches agains region.
     * @param query Query to match string with.
     */
    public void highlightMatch(String query) {
        // Any exception is logged, and the header keeps whatever text it had before.
        try {
            if (this.suggestion != null && nameSpannable != null && regionSpannable != null) {
                // A null or empty query leaves the header as it was, including any bold from an
                // earlier query.
                if (query != null && query.length() > 0) {
                    // Fresh spannables each call, so bold from earlier queries does not pile up.
                    nameSpannable = new SpannableString(this.suggestion.getName() == null ? "" : this.suggestion.getName());
                    regionSpannable = new SpannableString(this.suggestion.getCity() == null ? "" : this.suggestion.getCity());

                    /* Highlight/bolden query if there is any */
                    if (isNumeric(query)) {
                        // Quoted, case-sensitive literal match on the name only. For example,
                        // query "10" on name "10115" bolds characters 0 to 2. find() moves past
                        // each match, so matches never overlap.
                        Matcher m = Pattern.compile(Pattern.quote(query)).matcher(nameSpannable);
                        while (m.find()) {
                            nameSpannable.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
                        }
                    } else {
                        // Case-insensitive literal match on the region only. Without the
                        // UNICODE_CASE flag, (?i) folds ASCII letters only, so "ö" does not match
                        // "Ö".
                        Matcher m = Pattern.compile(String.format("(?i)%s", Pattern.quote(query))).matcher(regionSpannable);
                        while (m.find()) {
                            regionSpannable.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
                        }
                    }

                    headerText.setText(TextUtils.concat(nameSpannable, ", ", regionSpannable));
                }
            }
        } catch (Exception e) {
            Log.e("HolderPlaceSuggestion", e.getMessage(), e);
        }
    }

    /**
     * The click target is the inner container, not the item root.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }
}
