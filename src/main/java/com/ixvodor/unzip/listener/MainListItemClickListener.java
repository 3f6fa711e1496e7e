/*
 * Handles taps on the main file list. In multi-select mode a tap toggles the item in
 * Config.multSelectedZFiles and updates the select-all button, the title count and the option
 * buttons; otherwise it opens a file or enters a folder.
 */
package com.ixvodor.unzip.listener;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.box.unzip.R;
import com.ixvodor.unzip.MainFragment;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.utils.Toast;

public class MainListItemClickListener implements AdapterView.OnItemClickListener {
    private Context mContext;
    private MainFragment mainFragment;


    public MainListItemClickListener(MainFragment mainFragment) {
        this.mContext = mainFragment.getActivity();
        this.mainFragment = mainFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ListView lView = (ListView) parent;
        // Rows that are not ZFile are ignored.
        if (!(lView.getItemAtPosition(position) instanceof ZFile)) {
            return;
        }
        ZFile aZFile = (ZFile) lView.getItemAtPosition(position);
        // The selection map is keyed by list position, so a tap adds or removes the entry at that
        // position, and the sky background marks selected rows.
        if (Config.isMultOprate) {
            // set the listview item background
            if (!aZFile.isSelected()) {
                v.setBackgroundColor(mContext.getResources().getColor(R.color.sky));
                aZFile.setSelected(true);
                Config.multSelectedZFiles.put(position, aZFile);
            } else {
                v.setBackgroundResource(R.drawable.list_selector);
                aZFile.setSelected(false);
                Config.multSelectedZFiles.remove(position);
            }
            // Equal counts mean every row is selected, so the button offers cancel. Example: with
            // 5 of 5 selected it shows cancel; with 4 of 5 it shows select all.
            if (Config.multSelectedZFiles.size() == mainFragment.zFileList.getzFiles().size()) {
                mainFragment.allMultBtnImg.setImageResource(R.drawable.mult_p);
                mainFragment.allMultBtnTxt.setText(R.string.cancel);
            } else {
                mainFragment.allMultBtnImg.setImageResource(R.drawable.mult_n);
                mainFragment.allMultBtnTxt.setText(R.string.select_all);
            }
            mainFragment.refreshMultOptionBtn();
            mainFragment.getActivity().setTitle(mContext.getString(R.string.selected_size, Config.multSelectedZFiles.size()));
        } else {
            // Config.currentZFile is set before the type check, so it changes even when the entry
            // is neither a file nor a folder.
            Config.currentZFile.setFile(aZFile.getFile());
            if (aZFile.isFile()) {
                aZFile.open(mainFragment);
            } else {
                if (aZFile.isDirectory()) {
                    // Entering a folder moves Config.currentDir and relists it.
                    Config.currentDir.setFile(aZFile.getFile());
                    mainFragment.show(Config.currentDir, 4);
                } else {
                    Toast.show(mContext, R.string.unreadable, 0);
                }
            }
        }
    }
}
