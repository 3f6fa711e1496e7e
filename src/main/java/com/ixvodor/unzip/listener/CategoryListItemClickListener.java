/*
 * Opens the category screen for the tapped entry of the left menu's category list, handing over
 * the chosen category through the static Config.currentFileCategory.
 */
package com.ixvodor.unzip.listener;

import android.view.View;
import android.widget.AdapterView;

import com.ixvodor.unzip.CategoryActivity;
import com.ixvodor.unzip.LeftMenuFragment;
import com.ixvodor.unzip.MainActivity;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.FileCategoryEntity;

public class CategoryListItemClickListener implements AdapterView.OnItemClickListener {

    private LeftMenuFragment leftMenuFragment;

    public CategoryListItemClickListener(LeftMenuFragment leftMenuFragment) {
        this.leftMenuFragment = leftMenuFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The adapter's items must be FileCategoryEntity and the hosting activity a MainActivity,
        // or the casts throw.
        FileCategoryEntity fileCategoryEntity = (FileCategoryEntity) parent.getItemAtPosition(position);
        // This is set before the activity opens, because the category travels in static state
        // rather than in the launch call.
        Config.currentFileCategory = fileCategoryEntity.getmCategory();
        ((MainActivity) leftMenuFragment.getActivity()).openActivity(CategoryActivity.class, true);
    }
}
