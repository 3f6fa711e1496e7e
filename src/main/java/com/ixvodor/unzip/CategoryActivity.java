package com.ixvodor.unzip;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.box.unzip.R;
import com.ixvodor.unzip.adapter.CategoryListAdapter;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.utils.MediaStoreTool;

import java.util.Arrays;

/**
 * Lists the files of Config.currentFileCategory; a tap makes the file Config.currentZFile and
 * returns result 1, so that MainFragment opens it.
 */
public class CategoryActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.actionBarColor));
        // The category's name as the left menu shows it.
        getSupportActionBar().setTitle(getResources().getStringArray(R.array.categories)[
                Arrays.asList(LeftMenuFragment.CATEGORIES).indexOf(Config.currentFileCategory)]);
        ListView listView = new ListView(this);
        setContentView(listView);
        listView.setAdapter(new CategoryListAdapter(this,
                MediaStoreTool.getZFileListByCategory(this, Config.currentFileCategory),
                R.layout.category_list_item));
        listView.setOnItemClickListener(new OpenFileListener());
    }

    /**
     * Shared with SearchActivity: the tapped file becomes Config.currentZFile, returned as result 1.
     */
    static class OpenFileListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Config.currentZFile = (ZFile) parent.getItemAtPosition(position);
            ActionBarActivity activity = (ActionBarActivity) view.getContext();
            activity.setResult(1);
            activity.finish();
        }
    }
}
