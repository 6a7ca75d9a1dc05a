/*
 * Shows license entries in a vertical RecyclerView. onCreate sets up the toolbar, LicenceAdapter
 * and layout manager, then starts LoadLicensesTask. On a background thread the task reads
 * licenses.json from the assets with Jackson, turns each element of its "licenses" array into an
 * AppLink and hands the list to the adapter. The task holds only weak references, so a closed
 * activity can still be collected while it runs.
 */
package com.fenveria.lovequiz;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.LicenceAdapter;
import com.fenveria.lovequiz.model.AppLink;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LicenseActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private LicenceAdapter adapter;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        try {
            Toolbar toolbar = findViewById(R.id.license_view_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        this.adapter = new LicenceAdapter(this);

        LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        this.recyclerView = findViewById(R.id.license_view_recycler);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);

        // Started last, after the adapter is attached to the recycler, so the list the task
        // delivers lands in a displayed adapter.
        new LoadLicensesTask(this, this.adapter).execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so it keeps no hidden reference to the outer activity; the context and adapter are
     * reached only through the two weak references.
     */
    private static class LoadLicensesTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        private WeakReference<LicenceAdapter> adapterRef;

        private LoadLicensesTask(
            final Context context,
            final LicenceAdapter adapter
        ) {
            this.contextRef = new WeakReference<>(context);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LicenceAdapter adapter = this.adapterRef.get();

            // If the adapter has already been collected, the task does nothing.
            if (adapter == null) {
                return null;
            }

            ArrayList<AppLink> data = new ArrayList<>();

            try {
                // A collected context makes get() return null; the resulting NullPointerException
                // lands in the catch below like any read error.
                InputStream in = this.contextRef.get().getAssets().open("licenses.json");
                BufferedInputStream bis = new BufferedInputStream(in);

                JsonFactory factory = new JsonFactory();
                JsonParser parser = factory.createParser(bis);

                ObjectMapper mapper = new ObjectMapper();
                // readValueAsTree needs a codec on the parser; without the ObjectMapper it throws
                // IllegalStateException.
                parser.setCodec(mapper);

                JsonNode root = parser.readValueAsTree();

                // get returns null when the key is absent; the size() call below then throws into
                // the catch, leaving data empty.
                root = root.get("licenses");

                // Example: an array of three entries yields three AppLink objects in file order,
                // each built from its own JsonNode.
                for (int c = 0; c < root.size(); c++) {
                    AppLink appLink = new AppLink(root.get(c));
                    data.add(appLink);
                }
            } catch (Exception e) {
                // Failures are logged, not rethrown; any entries added before the error are still
                // passed on below.
                Log.e("LicenseActivity", e.getMessage(), e);
            }

            // Runs even after an error, so the adapter may receive an empty or partial list.
            adapter.setLicences(data);

            return null;
        }
    }
}
