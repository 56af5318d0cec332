package com.telnorix.perdateenhance.widget;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.BaseActivity;
import com.telnorix.perdateenhance.activity.ChatActivity;
import com.telnorix.perdateenhance.activity.SerachUserConditions;
import com.telnorix.perdateenhance.adapter.SearchAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact search opened from the chat panel's edit icon. Same layout and name search as
 * searchFriendsActivity; tapping a result opens the chat with that contact the way ContactAdapter
 * does.
 */
public class SearchDialog extends BaseActivity {
	private List<Contact2> results = new ArrayList<Contact2>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_alert_dialog);
		final ListView resultList = (ListView) findViewById(R.id.lv_serarch_contants);
		final View noResultLayout = findViewById(R.id.no_search);
		noResultLayout.setVisibility(View.GONE);
		final SearchAdapter adapter = new SearchAdapter(this, results, resultList);
		resultList.setAdapter(adapter);
		findViewById(R.id.search_dialog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// The search button goes on to the search of all users by age and country.
		findViewById(R.id.btn_contants_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(SearchDialog.this, SerachUserConditions.class));
				finish();
			}
		});
		// Every change searches the local contacts by name prefix; an empty text shows nothing.
		((EditText) findViewById(R.id.et_serarch)).addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				results = s.length() == 0 ? new ArrayList<Contact2>()
						: new ChatDao(SearchDialog.this).searchUsersByName(s.toString());
				adapter.updateItems(results);
				noResultLayout.setVisibility(s.length() > 0 && results.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
		// Same hand-off and role check as a tap on a ContactAdapter row.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Contants.currentPageIndex == Contants.loadStateFailed) {
					return;
				}
				Contact2 contact = results.get(position);
				Contants.peerUserId = contact.getAddress();
				Contants.peerName = contact.getName();
				Contants.peerAvatarUrl = contact.getAvatarUrl();
				startActivity(new Intent(SearchDialog.this, ChatActivity.class));
				finish();
			}
		});
	}
}
