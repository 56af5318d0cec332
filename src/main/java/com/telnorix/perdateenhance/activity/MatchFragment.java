/*
 * Lists the users from the server's "encounter" request with type=match, twenty per page, in a
 * list with footer pull-to-refresh. onCreateView builds the views and loads page 1 when matchUsers
 * is empty. loadData runs the request on a worker thread, parses each entry into a UserInfo and
 * reports the outcome to the handler by message code. After onCreate, only the handler changes
 * matchUsers and pageIndex, so all list edits run on the UI thread. A row tap copies the chosen
 * user's fields into static fields on Contants, then opens OtherPageActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.EncounterMatchAdapter;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.widget.FootPullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchFragment extends BaseFragment{
	private EncounterMatchAdapter adapter;
    public ListView listView;
	public Context context;
    /**
     * Made once in onCreate and kept across view re-creation, which lets onCreateView skip the
     * fetch when rows exist.
     */
    private List<UserInfo> matchUsers;
    private FootPullToRefreshView footRefreshView;
	private LinearLayout emptyLayout;
	private TextView seeLikeUserView;
	/**
	 * One-based page counter; requests send pageIndex-1 as index. Page 1 loads show the progress
	 * dialog.
	 */
	private int pageIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		matchUsers = new ArrayList<UserInfo>();
		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.encounter_match, null);
		listView = (ListView)parentView.findViewById(R.id.encounter_match_list);
		emptyLayout = (LinearLayout)parentView.findViewById(R.id.noLikeUser);
		seeLikeUserView = (TextView)parentView.findViewById(R.id.tv_seeLikeUser);
		seeLikeUserView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		seeLikeUserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, EncounterActivity.class);
				startActivity(i);
			}
		});
		// Shown only when message -2 says the first page was empty.
		emptyLayout.setVisibility(View.GONE);
		// The adapter shares matchUsers and receives the handler.
		adapter = new EncounterMatchAdapter(context, matchUsers,handler);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, OtherPageActivity.class);
				// Set just before startActivity so the static fields describe the tapped row.
				Contants.peerUserId=matchUsers.get(position).getUserId();
				Contants.peerName=matchUsers.get(position).getName();
				Contants.peerAvatarUrl=matchUsers.get(position).getNickname();
				startActivity(intent);
			}});
		
		footRefreshView = (FootPullToRefreshView) parentView.findViewById(R.id.match_foot_pull_refresh);
		
		footRefreshView.setOnFooterRefreshListener(new FootPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(FootPullToRefreshView view) {
				// Loads the next page with type 0, which appends.
				loadData(0);
			}
		});
		
		if(matchUsers.size() == 0){
			loadData(1);
		}
		return parentView;
	}
	

    /**
     * Codes: 0 page ready (arg1 load type, obj the list), 1 remove by token in obj, -3 restart at
     * page 1, -1 no more, -2 empty, 2 failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) {
                case 0:{
             	   emptyLayout.setVisibility(View.GONE);
             	   footRefreshView.onFooterRefreshComplete();
             	   // Load type 1 in arg1 starts over from an empty list; type 0 keeps the earlier
             	   // pages.
             	   if(msg.arg1 == 1){
             		   matchUsers.clear();
             	   }
             	   matchUsers.addAll((List<UserInfo>) msg.obj);
			            adapter.updateItems(matchUsers);
			            // Advanced only when a non-empty page lands. For example, pageIndex 1
			            // becomes 2, so the next request sends index=1.
			            pageIndex += 1;
			            
		            	break;
                }
                case 1:
                	
                	String token=(String) msg.obj;
                	for(int i=0;i<matchUsers.size();i++)
                	{
            		// Stops at the first matching token. The toast and adapter refresh happen
            		// whether or not a row was removed.
            		if(matchUsers.get(i).getToken().equals(token))
            		{
            			matchUsers.remove(i);
            			break;
            		}
                	}
            			Toast.makeText(context, getResources().getString(R.string.photosuccess), Toast.LENGTH_SHORT).show();
            		    adapter.updateItems(matchUsers);                 	
                	
                	break;
                case -3: {
		    		// Back to index 0, so the reload shows the dialog and its page replaces the
		    		// list.
		    		pageIndex = 1;
		    		loadData(1);
		    		break;
                 }
                case -1: { 
                	emptyLayout.setVisibility(View.GONE);
                	footRefreshView.onFooterRefreshComplete();
		    		Toast.makeText(context, R.string.no_more, Toast.LENGTH_SHORT).show();
		    		break;
                }
		    	case -2: {
		    		emptyLayout.setVisibility(View.VISIBLE);
		    		break;
		    	}
		    	case 2:{
		    		// Only ends the footer spinner; no rows change.
		    		footRefreshView.onFooterRefreshComplete();
		    		break;
		    	}
            }
        }
    };
    
	public void loadData(int type){
		
		// When neither condition holds, the call does nothing and sends no message.
		if(Contants.networkType>0||Contants.currentPageIndex==Contants.loadStateDone){
	    	if(pageIndex == 1){
	        	showProgress(R.string.loading);
	    	}
	    	final int loadType = type;
	    	final String url=Contants.actionUrl+"encounter?";	    	
	    	final String param="device=1"+"&type=match"+"&index="+(pageIndex-1)+"&size=20";

	        // Fixed at call time; the handler may bump pageIndex while this thread runs.
	        final int requestPage = pageIndex;
	        new Thread() {
	        	public void run() {
	    			
	    			String txt = HttpUtil.post(url, param);
	    			try {
	    				JSONObject jsonObject = new JSONObject(txt);
	    				int demo = jsonObject.getInt("status");
	    				switch (demo) {
	    					case 1: {
	    				        JSONArray jdata=jsonObject.getJSONArray("data");
	    				        if(jdata.length()==0){
	    				        	// Page 1 with nothing loaded shows the empty layout. With rows
	    				        	// present, the no-more toast is shown instead.
	    				        	if(matchUsers.size() <=0 && requestPage == 1){
	    				        		handler.sendEmptyMessage(-2);  
        				        	}else if(jdata.length()==0&&matchUsers.size()>0){
        				        		handler.sendEmptyMessage(-1);  
        				        	}  
	    				        }else{
	    				        	// The page is collected here; message 0 adds it on the UI thread.
	    				        	List<UserInfo> loaded = new ArrayList<UserInfo>();
	    				        	for(int i=0;i<jdata.length();i++){
		    				        	JSONObject jodata=jdata.getJSONObject(i);
		    				        	String id=jodata.getString("id");
		    				        	String name=jodata.getString("name");
		    				        	String icon=ImageUtil.getPagedFileName(jodata.getString("icon"),80);
		    				        	String gender=null;
		    				        	if(jodata.has("gender"))
		    				        	{
		    				        		gender=jodata.getString("gender");	
		    				        	}
		    				        	String age=jodata.getString("age");
		    				        	String active=jodata.getString("active");
		    				        	String about=jodata.getString("about");
		    				        	String bindId=jodata.getString("bindId");
		    				        	String time=jodata.getString("time");
		    				        	
		    				        	UserInfo user=new UserInfo(id,name,icon,gender,age,active,about,bindId,time);	    				        	
		    				        	loaded.add(user);
	    				        	}
	    				        	// arg1 tells the handler whether to clear the list first.
	    				        	handler.obtainMessage(0, loadType, 0, loaded).sendToTarget();

	    				        }
	    						// Only a page 1 request opened the dialog, so only it closes it.
	    						if(requestPage == 1){
	    							dismissProgress();
	    						}
	    						break;
	    					}
	    					default: {
	    						handler.sendEmptyMessage(2);
	    						if(requestPage == 1){
	    							dismissProgress();
	    						}
	    						break;
	    					}
	    				}
	    			} catch (Exception e) {
	    				// JSON errors, including missing required fields, end the footer refresh.
	    				handler.sendEmptyMessage(2);	    				
	    				if(requestPage == 1){
	    					dismissProgress();
	    				}
	    			}
	        	}  	
	        }.start(); 
		}
    }
	
}
