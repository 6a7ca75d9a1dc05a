package com.fenveria.lovequiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.adapter.CheckableListAdapter;
import com.fenveria.lovequiz.model.Questionnaire;

/**
 * Option picker for one notification setting (the Questionnaire.Question in the "data" extra).
 * Tapping an option returns the setting's "key", the option's "value" and the row "index" the
 * caller passed.
 */
public class NotificationDetailChange extends BaseActivity implements AdapterView.OnItemClickListener {
    private CheckableListAdapter optionsAdapter;
    private Questionnaire.Question question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail_change);

        question = getIntent().getParcelableExtra("data");

        Toolbar toolbar = findViewById(R.id.notification_detail_toolbar);
        if (question != null) {
            toolbar.setTitle(question.getName());
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        optionsAdapter = new CheckableListAdapter(this);

        ListView optionsList = findViewById(R.id.notification_detail_options);
        optionsList.setAdapter(optionsAdapter);
        optionsList.setOnItemClickListener(this);

        if (question != null) {
            TextView description = findViewById(R.id.notification_detail_description);
            description.setText(question.getDescription());

            optionsAdapter.setItems(question.getStates());
            if (optionsAdapter.getCount() > 0) {
                optionsAdapter.setItemChecked(optionsAdapter.getPositionForId(question.getState()), true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        optionsAdapter.setItemChecked(position, true);

        Intent result = new Intent();
        result.putExtra("key", question.getKey());
        result.putExtra("value", optionsAdapter.getItem(position).getValue());
        result.putExtra("index", getIntent().getIntExtra("index", 0));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
