/*
 * Shows a shuffled grid of themes mixed with native ads. onCreate builds a RecyclerView grid with
 * two columns, or four on large screens, preloads a rewarded ad when none is ready, and starts a
 * ThemeRequest with the activity passed in. onSuccess shuffles the returned list, inserts ads
 * through fillThemeSlots and hands the list to the adapter, while onError only shows a toast.
 */
package com.calnerel.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnerel.entity.AppConfig;
import com.minyue.pianosong.R;

import app.ads.NativeAdManager;
import app.ads.RewardedAdManager;
import app.request.ThemeRequest;
import network.ResponseCallback;
import ui.theme.ThemeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主题界面
 */
public class ChoiceThemeActivity extends Activity implements ResponseCallback
{
    
    private ThemeAdapter themeAdapter;
    
    private ThemeRequest themeLoader;
    
    private RecyclerView themeList;
    
    /**
     * Bound to the back view as a method reference; the View parameter only matches the click
     * listener signature.
     */
    private void closeActivity(View view)
    {
        finish();
    }
    
    private boolean isLoading = false;
    
    @Override
    public void onError(Object error)
    {
        
        Toast.makeText(this, "加载主题失败", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 在主题表中按固定间隔插入广告位
     */
    void fillThemeSlots()
    {
        slotPositions.clear();
        // One slot per available native ad; each pass inserts into themes, so themes grows while
        // the loop runs.
        for (int i = 0; i < NativeAdManager.Companion.getNativeAds().size(); i++)
        {
            
            // The added i skips the ads already inserted, leaving five themes between ads on
            // phones and seven on tablets: phone positions are 5, 11, 17 for i = 0, 1, 2, and
            // tablet positions are 7, 15, 23.
            int position = i + (Helper.isTablet(this) ? (i + 1) * 7 : (i + 1) * 5);
            
            // Positions past the current end get no ad, yet they are still recorded in
            // slotPositions.
            if (position < themes.size())
            {
                themes.add(position, NativeAdManager.Companion.getRandomAd());
            }
            slotPositions.add(position);
        }
        if (columnCount == 0)
        {
            columnCount = 1;
        }
    }
    
    AppState appState = AppState.getInstance();
    
    AppConfig userInfo = appState.appConfig;
    
    int slotStep = 3;
    
    private List<Object> themes; // 记录主题表
    
    private List<Object> placeholders = new ArrayList<>();
    
    private List<Integer> slotPositions = new ArrayList<>();// 记录广告位
    
    int columnCount = 2;// 记录列数
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_theme);
        
        themeList =
            (RecyclerView)findViewById(R.id.rv_theme);
        
        findViewById(R.id.tv_back).setOnClickListener(this::closeActivity);
        // 设置布局管理器
        boolean tablet = Helper.isTablet(this);
        // This must run before the GridLayoutManager is built, since the manager reads columnCount
        // only once.
        if (tablet == true)
        {
            columnCount = 4;
        }
        GridLayoutManager layoutManager =
            new GridLayoutManager(this, columnCount);
        
        // 预加载广告
        if (!RewardedAdManager.Companion.getInstance().isRewardAvailable())
        {
            RewardedAdManager.Companion.getInstance().loadAd();
        }
        themeList.setLayoutManager(layoutManager);
        
        // 初始化适配器
        themeAdapter = new ThemeAdapter(ChoiceThemeActivity.this);
        themeList.setAdapter(themeAdapter);
        themeLoader = new ThemeRequest(this,this);
        // 加载数据
        themeLoader.requestThemes();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onSuccess(Object data)
    {
        // The cast is unchecked, and the list must be mutable because fillThemeSlots inserts into
        // it through this synchronized wrapper.
        themes = Collections.synchronizedList((List<Object>)data);
        Collections.shuffle(themes); // 打乱顺序
        // Shuffling first keeps the ads at their fixed spacing.
        fillThemeSlots(); // 填充广告位
        // 更新数据
        themeAdapter.setItems(themes);
    }
    
}
