/*
 * Walks a three-level tree in a read-only SQLite file. level picks the result key and title,
 * parents remembers the parent id each level was listed under, and ids holds the row ids in the
 * same order as the names in the adapter. A tap records the name under its level's key and either
 * lists the children or returns the map; back re-lists the level above from parents. The database
 * stays open from onCreate to onDestroy, and each cursor is closed once read.
 */
package com.privivia.channel.addressSelect;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择地区：从城市数据库（启动时复制到缓存的 city.sqlite，表 area：id, parent_id, name；省份的
 * parent_id 为 0）依次选省、市、区县，选完以RESULT_OK返回extra "addressInfo"
 * (Map：provName, cityName, districtName)。extra "city" 是已有的省份，从它的城市开始选；
 * 返回（标题栏的和设备的返回键）回到上一级（区县 → 城市 → 省份），在省份一级才关闭
 */
public class AreaSelectActivity extends SwipeBackActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Index is the level: 0 province, 1 city, 2 district; TITLES follows the same order.
     */
    private static final String[] KEYS = {"provName", "cityName", "districtName"};
    private static final int[] TITLES = {R.string.area_province, R.string.area_city, R.string.area_district};

    private SQLiteDatabase db;
    private ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter rows: ids.get(i) is the id of the name at row i.
     */
    private final List<Long> ids = new ArrayList<Long>();
    private final HashMap<String, String> addressInfo = new HashMap<String, String>();
    private int level;
    /**
     * parents[l] is the parent id of the list shown at level l; parents[0] stays 0 for the
     * province list.
     */
    private final long[] parents = new long[KEYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select);
        initTitleBar(R.string.title_area_select, true);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView areaList = (ListView) findViewById(R.id.lv_area);
        areaList.setAdapter(adapter);
        areaList.setOnItemClickListener(this);
        db = SQLiteDatabase.openDatabase(new File(getCacheDir(), "city.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        String province = getIntent().getStringExtra("city");
        // String.valueOf turns a missing extra into a text argument instead of null; if no
        // top-level row has that name, selection starts at provinces.
        Cursor cursor = db.rawQuery("select id from area where parent_id = 0 and name = ?",
                new String[]{String.valueOf(province)});
        if (cursor.moveToFirst()) {
            addressInfo.put(KEYS[0], province);
            // Starting at cities leaves parents[0] at 0, so back from here lists all provinces.
            show(1, cursor.getLong(0));
        } else {
            show(0, 0);
        }
        cursor.close();
    }

    /** 列出 parentId 下的地区 */
    private void show(int level, long parentId) {
        this.level = level;
        // Stored before listing so onBackPressed can re-list this level later.
        parents[level] = parentId;
        setTitleText(getString(TITLES[level]));
        adapter.clear();
        ids.clear();
        Cursor cursor = db.rawQuery("select id, name from area where parent_id = ? order by id",
                new String[]{String.valueOf(parentId)});
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
            adapter.add(cursor.getString(1));
        }
        cursor.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Re-picking at a level overwrites that key, and every deeper key is overwritten too
        // before the result can be sent.
        addressInfo.put(KEYS[level], adapter.getItem(position));
        if (level < KEYS.length - 1) {
            // Example: a province tap at level 0 lists its cities at level 1, a city tap lists its
            // districts at level 2, and a district tap falls through to return the map.
            show(level + 1, ids.get(position));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("addressInfo", addressInfo));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (level > 0) {
            // From districts (level 2) this re-lists the cities under parents[1]; from cities it
            // re-lists the provinces under 0.
            show(level - 1, parents[level - 1]);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Closed only here because show() queries it until the screen goes away.
        db.close();
        super.onDestroy();
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int what) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
}
