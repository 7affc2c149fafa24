/*
 * RecyclerView adapter for a theme picker that mixes theme entries with native ads in one list.
 * getItemViewType chooses the ad layout for any item that is not a ThemeEntity, and binding either
 * fills a theme row or hands a NativeAd to NativeAdManager. A theme at an even position above
 * zero, not yet marked "yes" in Helper storage under its theme key, shows a lock while a rewarded
 * ad is available, and tapping it offers the ad first. Once a theme is confirmed, it is returned
 * to ChoiceThemeActivity as the result and the activity finishes.
 */
package ui.theme;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.calnerel.entity.ThemeEntity;
import com.calnerel.main.ChoiceThemeActivity;
import com.calnerel.main.Helper;
import com.calnerel.main.ResponseUtil;
import com.minyue.pianosong.R;

import java.util.List;

import app.ads.NativeAdManager;
import app.ads.RewardedAdManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ChoiceThemeActivity activity;
    /**
     * Holds ThemeEntity and ad objects together; null until setItems, in which case the item count
     * is zero.
     */
    private List<Object> items;
    static final int ITEM_VIEW_TYPE_AD = 1;
    static final int ITEM_VIEW_TYPE_NORMAL = 2;

    public ThemeAdapter(ChoiceThemeActivity context) {
        this.activity = context;
    }

    /**
     * Keeps the caller's list and redraws every row, with no diffing.
     */
    public void setItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private void onItemClick(final ThemeEntity entity, final int pos, View v) {
        showActivateDialog(entity, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_AD) {
            View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_native_ver, parent, false);
            return new AdViewHolder((NativeAdView) adView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
            return new ThemeViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // An item that is neither ThemeEntity nor NativeAd gets an ad holder from getItemViewType
        // but is left unbound.
        Object item = items.get(position);
        if (item instanceof ThemeEntity) {
            ThemeViewHolder themeHolder = (ThemeViewHolder) holder;
            final ThemeEntity entity = (ThemeEntity) item;
            themeHolder.nameView.setText(entity.name);
            themeHolder.itemView.setTag(entity);
            // The placeholder drawable is used for both calls, and the cross-fade lasts 3000 ms.
            Glide.with(activity).load(entity.getFirstImage_T())
                    .placeholder(R.drawable.player_bg_ver)
                    .error(R.drawable.player_bg_ver)
                    .transition(DrawableTransitionOptions.withCrossFade(3000)).into(themeHolder.thumbnailView);

            // The click uses the position captured at bind time, and that value drives the
            // even-position check in showActivateDialog.
            holder.itemView.setOnClickListener(view -> onItemClick(entity, position, view));
            String activeState = new Helper(activity).loadStringData(entity.theme);
            // Reset first because holders are recycled; otherwise a lock shown for an earlier row
            // would stay visible.
            themeHolder.lockView.setVisibility(View.GONE);
            // For example positions 2 and 4 can show the lock while 0, 1 and 3 never do; this line
            // assumes loadStringData returns a non-null string.
            if (position > 0 && position % 2 == 0 && RewardedAdManager.Companion.getInstance().isRewardAvailable() && !activeState.equals("yes")) {
                themeHolder.lockView.setVisibility(View.VISIBLE);
            }
        } else if (item instanceof NativeAd) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            NativeAd ad = (NativeAd) item;
            NativeAdManager.Companion.bindNativeAd(ad, adHolder.adView);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        TextView nameView;
        ImageView lockView;


        public ThemeViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_theme_name);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_theme);
            lockView = itemView.findViewById(R.id.iv_lock);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything other than a ThemeEntity, not only a NativeAd, is treated as an ad row.
        if (items.get(position) instanceof ThemeEntity) {
            return ITEM_VIEW_TYPE_NORMAL;
        } else {
            return ITEM_VIEW_TYPE_AD;
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        private NativeAdView adView;

        AdViewHolder(NativeAdView adView) {
            super(adView);
            this.adView = adView;
            // Registers the media, headline and call-to-action views with the NativeAdView before
            // any ad is bound to it.
            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
            adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        }
    }

    void showUseThemeDialog(final ThemeEntity theme) {
        // Each '#' in the message is replaced by the theme's Size() value.
        String content = activity.getString(R.string.msg_confirmusetheme)
                .replace("#", String.valueOf(theme.Size()));
        final String textBtn = "Ok";
        ResponseUtil.showDialogWithNeutral(content, activity, textBtn, new ResponseUtil.NeutralClickListener() {
            @Override
            public void onNeutralClick() {
                Intent intent = new Intent();
                // The ThemeEntity travels as an Intent extra, so it must be Serializable or
                // Parcelable.
                intent.putExtra("data", theme);
                // The result is set before finish so that the activity's caller receives it.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
    }

    void showActivateDialog(final ThemeEntity theme, int pos) {
        String activeState = new Helper(activity).loadStringData(theme.theme);
        // Same condition as the lock icon in onBindViewHolder; the two must stay in step, or a
        // locked row would open without the ad.
        if (pos > 0 && pos % 2 == 0 && RewardedAdManager.Companion.getInstance().isRewardAvailable() && !activeState.equals("yes")) {
            // This message takes Size() as a format argument, while the other messages replace '#'
            // instead.
            String content = activity.getString(R.string.watchShortToActiveTheme, theme.Size());
            final String textBtn = activity.getString(R.string.text_activate);
            ResponseUtil.showDialogWithNeutral(content, activity, textBtn, new ResponseUtil.NeutralClickListener() {
                @Override
                public void onNeutralClick() {
                    // The lambda given to showAd opens the use dialog, stores "yes" so this theme
                    // is not gated again, and shows a congratulation through showErrorDialog.
                    RewardedAdManager.Companion.getInstance().showAd(() -> {
                        showUseThemeDialog(theme);
                        new Helper(activity).saveStringData(theme.theme, "yes");
                        ResponseUtil.showErrorDialog(activity.getString(R.string.congrate_theme_actived)
                                .replace("#", String.valueOf(theme.Size())), activity);
                    }, activity);
                }
            });
        } else {
            showUseThemeDialog(theme);
            // When no rewarded ad is ready, one is requested for later gated themes, while this
            // theme stays usable meanwhile.
            if (!RewardedAdManager.Companion.getInstance().isRewardAvailable()) {
                RewardedAdManager.Companion.getInstance().loadAd();
            }
        }
    }
}
