/*
 * Lists authorization records and opens InitMenuActivity with request code 1000, either from a row
 * tap or from the add row. When that screen returns result 1, this one also sets 1 and closes,
 * passing the result up. Back returns RESULT_OK instead.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.DeviceRecord;
import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.lock.adapter.AuthListAdapter;
import com.bluetooth.lock_vanderbilt.R;

import java.util.ArrayList;
import java.util.List;

public class AuthMangerActivity extends BaseActivity implements AuthListAdapter.OnItemClickListener,View.OnClickListener{
	
	
	LinearLayout addAuthLayout;
	RecyclerView recyclerView;
	AuthListAdapter adapter;
	List<DeviceRecord> authList;
	TitleBarView titleBar;
	
	
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_auth_manger;
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void initView() {
		
		//标题
		titleBar=TitleBarView.newInstance();
		titleBar.setTitle(this, getString(R.string.auth_manger));
		titleBar.leftContainer.setOnClickListener(this);
				
		addAuthLayout=findViewById(R.id.auth_manger_addauth);
		addAuthLayout.setOnClickListener(this);
		
		// The list holds one record, with label "1", status "1" and count "12".
		authList=new ArrayList<DeviceRecord>();
		DeviceRecord record=new DeviceRecord();
		record.label="1";
		record.status="1";
		record.count="12";
		
		BleUtil.getStoredKeyList();
		authList.add(record);
		
		recyclerView = findViewById(R.id.auth_manger_recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		
		adapter = new AuthListAdapter(authList);
		
		recyclerView.setAdapter(adapter);
		// Taps go to onItemClick, which ignores the position and opens the same screen as the add
		// row.
		adapter.setOnItemClickListener(this);
		
	}

	@Override
	public void onItemClick(View view, int postion) {	
		Intent authIntent=new Intent(AuthMangerActivity.this,InitMenuActivity.class);
		startActivityForResult(authIntent, 1000);
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Any other request code or result, such as RESULT_OK from the child's back button,
         // leaves this screen open.
         if (requestCode ==1000 && resultCode == 1) {	
        	 setResult(1);	
        	 finish();
         }
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.ll_back:
			setResult(RESULT_OK);	
			finish();	
			break;	
		case R.id.auth_manger_addauth:
			Intent authIntent=new Intent(AuthMangerActivity.this,InitMenuActivity.class);
			startActivityForResult(authIntent, 1000);
			break;
			
		default:
			break;
		}
	
		
	}



	

}
