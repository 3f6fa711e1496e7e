package com.ixvodor.unzip;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.box.unzip.R;
import com.ixvodor.unzip.adapter.CategoryListAdapter;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.utils.MediaStoreTool;

/**
 * Lists the files whose names hold the text searched for; a tap returns the file as
 * CategoryActivity does.
 */
public class SearchActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_main);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.actionBarColor));
        getSupportActionBar().setTitle(R.string.search);
        final EditText searchText = (EditText) findViewById(R.id.search_text);
        final ListView listView = (ListView) findViewById(R.id.search_list);
        listView.setOnItemClickListener(new CategoryActivity.OpenFileListener());
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setAdapter(new CategoryListAdapter(SearchActivity.this,
                        MediaStoreTool.getZFileListBySearchKey(SearchActivity.this,
                                searchText.getText().toString()),
                        R.layout.category_list_item));
            }
        });
    }
}
