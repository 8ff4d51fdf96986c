/*
 * Provides a full-size ListView of recording files as a pager page, backed by one list that the
 * adapter also shows. updateData replaces that list's contents in place and clears the selection.
 * A tap marks the row as selected and passes its file to MainActivity.requestBackFile. init and
 * initData do nothing, and onDestroy empties the list.
 */
package com.galravio.bysk.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravio.bysk.MainActivity;
import com.galravio.bysk.adapter.PlaybackFileAdapter;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.interfas.BasePager;

import java.util.ArrayList;
import java.util.List;

/**
 * 录像文件列表页，点击一行播放该文件。
 */
public class BackFilePager extends BasePager implements AdapterView.OnItemClickListener {

    /**
     * Must be a MainActivity, because onItemClick casts it to one.
     */
    private Activity activity;
    private ListView mListView;
    private PlaybackFileAdapter mAdapter;
    /**
     * Shared with the adapter and changed only in place, never reassigned, so the adapter always
     * shows the current rows.
     */
    private List<BackFile.ListFile> mList = new ArrayList<>();

    public BackFilePager(Activity activity) {
        this.activity = activity;
        mListView = new ListView(activity);
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setDividerHeight(0);
        mAdapter = new PlaybackFileAdapter(activity, mList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public View getView() {
        return mListView;
    }

    @Override
    public void init() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void onDestroy() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 替换列表数据并清除选中行
     */
    public void updateData(List<BackFile.ListFile> list) {
        mList.clear();
        // list must be non-null. addAll copies its items, so later changes to the caller's list do
        // not show here.
        mList.addAll(list);
        // setSelect 会刷新列表
        mAdapter.setSelect(-1);
        // Scrolls back to the first row so a new set of files starts at the top.
        mListView.setSelection(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions outside the current list, for example after onDestroy has emptied it.
        if (position < 0 || position >= mList.size()) {
            return;
        }
        BackFile.ListFile file = mList.get(position);
        mAdapter.setSelect(position);
        ((MainActivity) activity).requestBackFile(file);
    }
}
