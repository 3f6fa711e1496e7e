package com.ixvodor.unzip;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.box.unzip.R;
import com.ixvodor.unzip.adapter.LeftTypeListAdapter;
import com.ixvodor.unzip.entity.FileCategoryEntity;
import com.ixvodor.unzip.listener.CategoryListItemClickListener;
import com.ixvodor.unzip.utils.MediaStoreTool.FileCategory;
import com.ixvodor.unzip.view.CategoryPieChartView;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity's left menu: the categories' share of the card as a pie and as a list; a tap on a
 * category opens it in CategoryActivity.
 */
public class LeftMenuFragment extends Fragment {

    static final FileCategory[] CATEGORIES = { FileCategory.Music, FileCategory.Video,
            FileCategory.Picture, FileCategory.Doc, FileCategory.Zip, FileCategory.Apk, FileCategory.Theme };
    private static final int[] COLORS = { Color.rgb(233, 30, 99), Color.rgb(156, 39, 176),
            Color.rgb(0, 150, 136), Color.rgb(33, 150, 243), Color.rgb(255, 193, 7),
            Color.rgb(164, 198, 57), Color.rgb(121, 85, 72) };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.left_menu, container, false);
        String[] names = getResources().getStringArray(R.array.categories);
        List<FileCategoryEntity> fileCategorys = new ArrayList<FileCategoryEntity>();
        for (int i = 0; i < CATEGORIES.length; i++) {
            fileCategorys.add(new FileCategoryEntity(CATEGORIES[i], COLORS[i], names[i]));
        }
        ((CategoryPieChartView) root.findViewById(R.id.pie_chart)).setFileCategorys(fileCategorys);
        ListView categoryList = (ListView) root.findViewById(R.id.category_list);
        categoryList.setAdapter(new LeftTypeListAdapter(getActivity(), fileCategorys, R.layout.left_type_item));
        categoryList.setOnItemClickListener(new CategoryListItemClickListener(this));
        return root;
    }
}
