/*
 * Shows a picker for choosing one of several account names and reports the chosen index through an
 * IntCallback. The constructor preselects the first name, and the private adapter draws each row
 * and updates the shared nameSelected field when a row's text is tapped. The confirm button sends
 * the adapter's position for that name to the callback and then pops this view. The back button
 * swaps this view for a LoginView.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.utils.IntCallback;

import java.util.ArrayList;

/**
 * Rows are highlighted by comparing their text with nameSelected, so if the list holds duplicate
 * names, each matching row is drawn as selected.
 */
public class AccountListViewNew extends BaseView {
    private Context mContext;
    private ListView list_item;
    private TextView list_item_null;
    private ImageView guild_back;
    private TextView guild_login_confirm_me;
    private IActivityManager activityMgr;
    private Activity ownerActivity;
    ArrayList<String> nameList;
    IntCallback callback;
    /**
     * Holds the name of the highlighted row. It stays empty only when the list was empty at
     * construction.
     */
    String nameSelected = "";

    public AccountListViewNew(Activity activity, IActivityManager mgr, ArrayList<String> nameList, IntCallback callback) {
        super(activity.getBaseContext(), ResUtil.getLayoutId(activity.getBaseContext(),"fancy_acclist"));
        mContext = activity.getBaseContext();
        activityMgr = mgr;
        ownerActivity = activity;
        this.nameList = nameList;
        this.callback = callback;
        // An empty list asks the manager to pop a view, but initView still runs afterwards, so the
        // empty list is bound to the adapter.
        if (nameList.isEmpty()) {
            activityMgr.NewpopViewFromStack();
        } else {
            nameSelected = nameList.get(0);
        }
        this.initView();
    }

    private void initView() {
        this.list_item_null = (TextView)findViewById(ResUtil.getId(mContext, "list_item_null"));
        this.list_item = (ListView)findViewById(ResUtil.getId(mContext, "list_item"));
        this.guild_back = (ImageView)findViewById(ResUtil.getId(mContext, "guild_back"));
        this.list_item.setVisibility(View.VISIBLE);
        this.list_item_null.setVisibility(View.INVISIBLE);
        // Pops this view before pushing LoginView, so going back replaces the picker instead of
        // stacking a new view on top of it.
        this.guild_back.setOnClickListener(v -> {
            activityMgr.popViewFromStack();
            activityMgr.pushViewToStack(new LoginView(ownerActivity,activityMgr));
        });

        PhoneListAdapter phoneListAdapter = new PhoneListAdapter(this.ownerActivity, ResUtil.getLayoutId(mContext, "guild_acclistadapter"), this.nameList);
        this.list_item.setAdapter(phoneListAdapter);
        this.guild_login_confirm_me = (TextView)findViewById(ResUtil.getId(mContext, "guild_login_confirm_me"));
        this.guild_login_confirm_me.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The callback runs before the pop, so it sees the picker still on the stack.
                AccountListViewNew.this.callback.onResult(phoneListAdapter.getSelectPos());
                AccountListViewNew.this.activityMgr.popViewFromStack();
            }
        });
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void onClick(View v) {
    }

    private class PhoneListAdapter extends ArrayAdapter<String> {
        PhoneListAdapter(Activity context, int resource, ArrayList<String> names) {
            super(context, ResUtil.getLayoutId(mContext, "guild_acclistadapter"), names);
        }

        /**
         * Recycled convertViews keep the styling of whatever row they last showed, so both
         * branches below must set the background, the icon and both text colours.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view=convertView;
            if (view == null) {
                view = AccountListViewNew.this.ownerActivity.getLayoutInflater().inflate(ResUtil.getLayoutId(mContext, "guild_acclistadapter"), parent, false);
            }
            RelativeLayout rl = (RelativeLayout)view.findViewById(ResUtil.getId(mContext, "rl_item"));
            ImageView iv_select=(ImageView) view.findViewById(ResUtil.getId(mContext, "iv_select"));
            final TextView tv=(TextView) view.findViewById(ResUtil.getId(mContext, "phonetext"));
            TextView phoneacc=(TextView) view.findViewById(ResUtil.getId(mContext, "phoneacc"));
            if(AccountListViewNew.this.nameSelected.equals(getItem(position))) {
                rl.setBackgroundResource(ResUtil.getDrawableId(mContext, "circle_corners_light_orange"));
                iv_select.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_selected"));
                tv.setTextColor(Color.parseColor("#ff9900"));
                phoneacc.setTextColor(Color.parseColor("#ff9900"));
            }
            else {
                rl.setBackgroundResource(ResUtil.getDrawableId(mContext, "guild_loginedit"));
                iv_select.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
                tv.setTextColor(Color.parseColor("#848484"));
                phoneacc.setTextColor(Color.parseColor("#848484"));
            }
            tv.setText(getItem(position));
            // Selection is stored by text, not by position. notifyDataSetChanged then redraws
            // every visible row, so the old row loses its highlight and the tapped one gains it.
            tv.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AccountListViewNew.this.nameSelected = tv.getText().toString();
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        /**
         * Maps the selected name back to a list index. An empty selection gives 0. With
         * duplicates, indexOf returns the first match. A name no longer in the list gives -1.
         */
        int getSelectPos() {
            if (AccountListViewNew.this.nameSelected.isEmpty()) {
                return 0;
            } else {
                return AccountListViewNew.this.nameList.indexOf(AccountListViewNew.this.nameSelected);
            }
        }
    }
}
