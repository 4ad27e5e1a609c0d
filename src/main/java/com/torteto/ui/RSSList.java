/*
 * Shows the items of one RSS column, stored in the database table named by the "tableName" extra.
 * onCreate reads the feed URL and update frequency from the column file, lists rows already
 * stored, or starts a ParseThread download when the query returns none. ParseThread reports back
 * through UIHandler with code 3 on success and 4 on failure, after which updateUI re-queries the
 * table. A Timer, the refresh button and a fling at the top of the list all call getNewData again;
 * the timer is cancelled in onDestroy.
 */
package com.torteto.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torteto.jkys.R;
import com.torteto.rss.RSSListAdapter;
import com.torteto.rss.bean.RSSItem;
import com.torteto.rss.logic.DBAdapter;
import com.torteto.rss.logic.ParseThread;
import com.torteto.rss.util.RSSUtils;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RSSList extends Activity {

	private String columnFileName;
	private JSONObject columnJO;
	private Context mContext;
	// 数据库
	private DBAdapter dbAdapter;
	private String nameOfTable;
	// 本类采用的适配器
    private RSSListAdapter mRSSListAdapter;
    // RSS数据
    private List<RSSItem> mRSSList;
    // 视图
    private ListView mListView;
    private LinearLayout mUpdateUILL;
    private Button mRefreshButton;
    // 两个listener
    private RSSViewClickListener mRSSViewClickListener;
    private RSSListViewScrollListener mRSSListViewScrollListener;
    // uhandler
    private UIHandler mUIHandler;
    // 当前滚动位置
    private int firstItem;
    private int lastItem;
    
    private String RSSURL;
    private Timer updateTimer;

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rsslistview);
		
		mContext = this;
		// Bound to the main looper so ParseThread's messages call updateUI and updateUIFailed on
		// the UI thread, where views may be changed.
		mUIHandler = new UIHandler(getMainLooper());
		
	    // 创建适配器
		mRSSListAdapter = new RSSListAdapter(mContext);
		// 获取RSS传参数,栏目JSON文件名，在本类作用域中获取后保存
    	columnFileName = getIntent().getStringExtra("columnFileName");
    	// 获取数据表名参数
    	nameOfTable = getIntent().getStringExtra("tableName");
    	updateTimer = new Timer();
    	
    	try {
			columnJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), columnFileName);
			// When reading fails, columnJO stays null and setTimer schedules nothing.
			RSSURL = columnJO.getString("rss-url");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		dbAdapter = new DBAdapter(mContext, nameOfTable);
		
		initView();
		mListView.setAdapter(mRSSListAdapter);
		// initView must run first because getNewData shows the update bar that initView looks up.
		checkFirstUpdate();
		setTimer();
    }
    
    private void setTimer(){
    	// Without the column file there is no update-frequency to set a timer by.
    	if (columnJO == null)
    		return;
    	try {
			// First run after 10 s, then every update-frequency seconds, e.g. 600 gives 600000 ms;
			// the task runs on the Timer thread, so it only posts to updateHandler rather than
			// touching views.
			updateTimer.schedule(updateTask, 10000, columnJO.getInt("update-frequency") * 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void initView() {
    	// 初始化两个Listener
    	mRSSViewClickListener = new RSSViewClickListener();
    	mRSSListViewScrollListener = new RSSListViewScrollListener();
    	
    	// 通过findViewById获取layout中的控件
        mListView = (ListView)findViewById(R.id.rss_listview);
        mListView.setOnScrollListener(mRSSListViewScrollListener);
        mUpdateUILL = (LinearLayout)findViewById(R.id.update_ll);
        mRefreshButton = (Button)findViewById(R.id.updatell);
        mRefreshButton.setOnClickListener(mRSSViewClickListener);
        mUpdateUILL.setVisibility(View.GONE);
    }
    
    // 检测数据库事否有数据，有则从数据库中取
    public void checkFirstUpdate(){
    	// isFirstLoad also stores the query result in mRSSList, which the else branch hands to the
    	// adapter.
    	if (isFirstLoad()) {
    		// 显示下载
    		getNewData();
    	} else {
    		// 显示订阅新闻
    		mRSSListAdapter.setRSSList(mRSSList);
    	}
    }
    
    // Button　RefreshButton 响应方法
    public void getNewData(){
    	mUpdateUILL.setVisibility(View.VISIBLE);
		// Each call starts a new ParseThread that downloads the feed into the table and reports
		// through mUIHandler; the update bar stays visible until updateUI or updateUIFailed hides
		// it.
		Thread parseThread = new ParseThread(mContext, mUIHandler, nameOfTable, RSSURL);
		parseThread.start();
    }
    
    // 判断是否第一次读取本表
    public boolean isFirstLoad() {
    	mRSSList = dbAdapter.queryRSSDB();
		// Only a null query result counts as a first load; any non-null list is shown as it is.
		if(mRSSList == null)
			return true;
		return false;
	}
    
    // Uhandler收到下载成功后显示新闻
    public void updateUI() {
		// Re-reads the table that ParseThread has just filled, then refreshes the list and hides
		// the update bar.
		mRSSList = dbAdapter.queryRSSDB();
		mRSSListAdapter.setRSSList(mRSSList);
		mRSSListAdapter.notifyDataSetChanged();
		mUpdateUILL.setVisibility(View.GONE);
	}
    
    public void updateUIFailed() {
		RSSUtils.displayToast(mContext, R.string.download_failed);
		mUpdateUILL.setVisibility(View.GONE);
	}
    
    @Override
    protected void onDestroy() {
    	// Stops future timer runs so no refresh is scheduled after the activity is gone.
    	updateTimer.cancel();
    	super.onDestroy();
    }
    
    // 定时更新执行
    TimerTask updateTask = new TimerTask(){
        public void run() {
            Message message = new Message();
            message.what = 1;
            updateHandler.sendMessage(message);
        }
    };
    
    /**
     * Created with no looper argument while the activity is constructed, so it runs on the main
     * thread and getNewData can change views.
     */
    Handler updateHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
            	getNewData();
            break;
            }
            super.handleMessage(msg);
        }
    };
    
    // mListView的滚动监听类
    public class RSSListViewScrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// lastItem is one past the last visible position, e.g. first 15 with 5 visible gives
			// 20.
			firstItem = firstVisibleItem;
			lastItem = firstVisibleItem + visibleItemCount;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState){
			// A fling while the first row is visible refreshes; otherwise, when the last row is
			// visible, e.g. lastItem 20 with 20 items, a toast says the list is at its end.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				if(firstItem == 0 ){
					getNewData();
				}else if(lastItem == mRSSList.size()){
					RSSUtils.displayToast(mContext, R.string.rss_over);
				}
				break;
			}
		}
    }
    
    // 刷新按钮点击监听类
    private class RSSViewClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The listener acts only for the refresh button; clicks on other views are ignored.
			if(v == mRefreshButton){
				getNewData();
			}
		}
    }
    
    // 添加消息处理（由ParseThread发回）
  	public class UIHandler extends Handler {
  		public UIHandler(Looper looper) {
  			super(looper);
  		}

  		public void handleMessage(Message msg) {
  			switch (msg.what) {
  			// Codes 3 and 4 come from ParseThread; any other code is ignored.
  			case 3:
  				updateUI();
  				break;
  			case 4:
  				updateUIFailed();
  				break;
  			}
  		}
  	}
}
