/*
 * Shows the users returned by the server's "encounter" request with type=passive, twenty per page,
 * in a list with a footer pull-to-refresh. onCreateView wires the views and starts the first load
 * if the list is still empty. loadData fetches a page on a worker thread, turns each JSON entry
 * into a UserInfo and reports back to the handler with a message code. After onCreate, likeUsers
 * and pageIndex change only inside the handler, so list edits happen on the UI thread. Tapping a
 * row copies that user's fields into static fields on Contants before opening OtherPageActivity.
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
import com.telnorix.perdateenhance.adapter.EncounterLikeMeAdapter;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.widget.FootPullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeMeFragment extends BaseFragment{
	/**
	 * Built in onCreateView over the same likeUsers list and given the handler.
	 */
	private EncounterLikeMeAdapter adapter;
    public ListView listView;
	public Context context;
    /**
     * Created once in onCreate, so it outlives each view; onCreateView reloads only when it is
     * empty.
     */
    private List<UserInfo> likeUsers;
    private FootPullToRefreshView footRefreshView;
	private LinearLayout emptyLayout;
	private TextView seeLikeUserView;
	/**
	 * One-based number of the next page to request; the request sends pageIndex-1. After two pages
	 * have arrived it is 3, so the next request sends index=2. When it is 1, a load shows the
	 * progress dialog.
	 */
	private int pageIndex = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		likeUsers = new ArrayList<UserInfo>();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.encounter_likeme, null);
		listView = (ListView)parentView.findViewById(R.id.encounter_likeme_list);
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
		// Stays hidden until message -2 reports that page 1 came back empty.
		emptyLayout.setVisibility(View.GONE);
		adapter = new EncounterLikeMeAdapter(context, likeUsers,handler);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, OtherPageActivity.class);
				// These static fields are set before startActivity, so they hold the tapped row's
				// values when the new activity starts.
				Contants.peerUserId=likeUsers.get(position).getUserId();
				Contants.peerName=likeUsers.get(position).getName();
				Contants.peerAvatarUrl=likeUsers.get(position).getNickname();
				startActivity(intent);
			}});
		footRefreshView = (FootPullToRefreshView) parentView.findViewById(R.id.likeme_foot_pull_refresh);
		
		footRefreshView.setOnFooterRefreshListener(new FootPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(FootPullToRefreshView view) {
				// Type 0 makes the handler append the next page instead of replacing the list.
				loadData(0);
			}
		});
		
		// A view rebuilt over already loaded rows skips the fetch.
		if(likeUsers.size() == 0){
			loadData(1);
		}
		return parentView;
	}
	

    /**
     * Message codes: 0 delivers a page (arg1 load type, obj the list), 1 removes the row whose
     * token is in obj, -3 reloads from page 1, -1 no more pages, -2 nothing to show, 2 failed
     * request or status other than 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) {
               case 0:{
            	   
            	   	emptyLayout.setVisibility(View.GONE);
            	   footRefreshView.onFooterRefreshComplete();
            	   // Load type 1 in arg1 replaces the list; type 0 appends the page to it.
            	   if(msg.arg1 == 1){
            		   likeUsers.clear();
            	   }
            	   likeUsers.addAll((List<UserInfo>) msg.obj);
		            adapter.updateItems(likeUsers);
		            // The page number moves forward only when a non-empty page arrives, so an
		            // empty or failed reply asks for the same index on the next pull.
		            pageIndex += 1;
	            	break;
               }
                case 1:
                	
                	String token=(String) msg.obj; 
                	for(int i=0;i<likeUsers.size();i++)
                	{
            		// Only the first user with a matching token is removed. If none matches, the
            		// toast still shows and the adapter is refreshed with the unchanged list.
            		if(likeUsers.get(i).getToken().equals(token))
            		{ 
            			likeUsers.remove(i);
            			break;
            		}
                	}
                	Toast.makeText(context, getResources().getString(R.string.photosuccess), Toast.LENGTH_SHORT).show();
        		    adapter.updateItems(likeUsers);  	
                	
                	break;
                case -3: {
		    		// Reset before the load so the request sends index 0, shows the progress
		    		// dialog and has its result replace the list.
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
		    		// Ends the footer spinner and leaves both the list and pageIndex unchanged.
		    		footRefreshView.onFooterRefreshComplete();
		    		break;
		    	}
            }
        }
    };
    
	public void loadData(int type){
		// With networkType at 0 or below and currentPageIndex not equal to loadStateDone, nothing
		// is sent and no message follows.
		if(Contants.networkType>0||Contants.currentPageIndex==Contants.loadStateDone){
	    	// Paired with the dismissProgress calls guarded by requestPage == 1.
	    	if(pageIndex == 1){
	        	showProgress(R.string.loading);
	    	}
	    	final int loadType = type;
	    	
	    	final String url=Contants.actionUrl+"encounter?";
	    	final String param="device=1"+"&type=passive"+"&index="+(pageIndex-1)+"&size=20";

	        // Captured now because the handler can change pageIndex before this thread finishes.
	        // It decides the empty state and whether this request closes the dialog.
	        final int requestPage = pageIndex;
	        new Thread() {
	        	public void run() {
	    			try {
	    				String txt = HttpUtil.post(url, param);
	    				JSONObject jsonObject = new JSONObject(txt);
	    				int demo = jsonObject.getInt("status");
	    				
	    				switch (demo) {
	    					case 1: {
	    				        JSONArray jdata=jsonObject.getJSONArray("data");			        
	    				        if(jdata.length()==0){
	    				        	// On page 1 with no rows loaded, the empty layout is shown.
	    				        	// With rows already present, the no-more toast is shown.
	    				        	if(likeUsers.size() <=0 && requestPage == 1){
	    				        		handler.sendEmptyMessage(-2);  
        				        	}else if(jdata.length()==0&&likeUsers.size()>0){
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
		    				        	// gender may be absent and then stays null. Every other
		    				        	// field is required; a missing one throws into the catch,
		    				        	// which ends the footer refresh and the page-1 dialog.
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
	    				        	// arg1 carries loadType; arg2 is unused.
	    				        	handler.obtainMessage(0, loadType, 0, loaded).sendToTarget();
	    				        	
	    				        }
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
	    				// Network and JSON errors take the same path as a status other than 1.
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
