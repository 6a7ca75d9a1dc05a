/*
 * Base holder for adapter rows; each construction runs computeMd5Key on the concrete class name.
 */
package com.fenveria.lovequiz.Recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.security.MessageDigest;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View v) {
        super(v);
        computeMd5Key();
    }

    /**
     * Digests the class name's default-charset bytes with MD5 and builds a String from the raw
     * digest bytes; it returns null if the digest cannot be computed.
     */
    private String computeMd5Key() {
        String id = null;

        try {
            byte[] keyBytes = getClass().getName().getBytes();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digested = digest.digest(keyBytes);
            id = new String(digested);
        } catch (Exception e) {}

        return id;
    }
}
