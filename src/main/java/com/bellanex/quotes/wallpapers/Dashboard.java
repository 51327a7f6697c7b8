/*
 * Turns each class name of the launcher array into the label its manifest entry declares, shows
 * those labels in a list and starts the class at the tapped row. Labels and names share their
 * index, so a row's position picks its class. The same array is what getParentClassNamesArray
 * returns. The base onCreate has to run before the list is looked up, because it sets the layout
 * that holds it.
 */
package com.bellanex.quotes.wallpapers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in activity_000_classes by their labels and starts the
 * one tapped.
 */
public class Dashboard extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the base applies the theme overrides and calls setContentView, and
        // without that findViewById below would find no list.
        super.onCreate(savedInstanceState);
        final String[] classNames = getParentClassNamesArray();
        final String[] labels = new String[classNames.length];
        final PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                labels[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class with no manifest entry is shown by its fully qualified name, so every
                // row still has text and labels stays aligned with classNames.
                labels[i] = classNames[i];
            }
        }
        final ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter position indexes classNames directly, which works because labels was
                // filled in the same order.
                startActivity(new Intent().setClassName(Dashboard.this, classNames[position]));
            }
        });
    }
}
