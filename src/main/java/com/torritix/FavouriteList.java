/*
 * Lists saved entries newest-first and opens a tapped entry's url in MainActivity. setData loads
 * every row through DatabaseHandler, reverses the list and gives that same list to UrlAdapter. The
 * adapter calls onNameClick with a position that indexes urlAdapterList, so both must keep sharing
 * one list. An empty table shows a toast and sets no adapter.
 */
package com.torritix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

public class FavouriteList extends Activity implements UrlAdapter.ItemClick {

    private ImageView ivBack;
    private RecyclerView recyclerView;
    private UrlAdapter adapter;
    private List<UrlModel> urlAdapterList;
    private LinearLayoutManager mLinearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite);

        setData();
    }

    private void setData() {
        ivBack = findViewById(R.id.ivBack);

        recyclerView = findViewById(R.id.recyclerview);
        mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        DatabaseHandler db = new DatabaseHandler(this);
        urlAdapterList = db.getAllURL();
        if (urlAdapterList.size() <= 0)
            Toast.makeText(this, "No Bookmarks Added yet !!!", Toast.LENGTH_LONG).show();
        else {
            // Puts the rows getAllURL returned last at the top. With rows A, B, C, the screen
            // shows C, B, A.
            Collections.reverse(urlAdapterList);
            adapter = new UrlAdapter(this, this, urlAdapterList);
            recyclerView.setAdapter(adapter);
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public void onNameClick(int position) {
        Intent intent = new Intent(this, MainActivity.class);
        // The position indexes the reversed list. With three rows, position 0 is the third row
        // read from the table.
        intent.putExtra("url", urlAdapterList.get(position).url);
        startActivity(intent);
        // Finishing here means Back from MainActivity does not return to this list.
        finish();
    }
}
