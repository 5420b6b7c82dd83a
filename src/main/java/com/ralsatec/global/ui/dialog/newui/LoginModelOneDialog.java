/*
 * Shows a login dialog with the available login channels in a one- or two-column grid. In PC mode
 * with the PLAY_GAME option on and no config key yet, it first runs a PLAY_GAME login whose result
 * fills PcModeChecker and rebuilds the list. createLoginList builds the grid from
 * ThirdChannel.availableLoginPlat and sizes the frame around it, while initBackground picks
 * colours and icons based on showBackButton.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.adapter3.BaseListAdapter;
import com.ralsatec.global.adapter3.ItemViewHolder;
import com.ralsatec.global.pc.PcModeChecker;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;

import java.util.List;
import java.util.Map;

public class LoginModelOneDialog extends BaseLoginNewDialog {

    public LoginModelOneDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        super.initContent(data);
        final boolean isPlayGameAvailable = isPlayGameAvailable();
        // Only runs while the config key is null or empty. A successful PLAY_GAME login sets the
        // key, so it is not requested again.
        if(isPlayGameAvailable && TextUtils.isEmpty(PcModeChecker.getInstance().getConfigKey())){
            loginPlayGame();
        }
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
    }

    @Override
    protected void initBackground() {
        FrameLayout layBase = findViewById(R.id.layout_base);
        ImageView logoImg = findViewById(R.id.login_logo_img);
        // With a back button the dialog uses the second logo and background colour. Without one it
        // uses the first. The close icon is the same in both cases.
        if(showBackButton){
            layBase.setBackgroundColor(resolveColor(R.color.hg_sdk_login_bg_color_v2));
            logoImg.setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_new_img_logo_two));
            ((ImageView)backButton).setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_ic_back_new));
            ((ImageView)closeButton).setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_ic_close_new_write));
        }else{
            logoImg.setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_new_img_logo_one));
            layBase.setBackgroundColor(resolveColor(R.color.hg_sdk_login_model_one_bg_color_one));
            ((ImageView)backButton).setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_ic_back_new_write));
            ((ImageView)closeButton).setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_ic_close_new_write));
        }
    }

    @Override
    public void createLoginList() {
        super.createLoginList();

        final List<ThirdChannel> loginPlats = ThirdChannel.availableLoginPlat(activity);

        RecyclerView rvRoot = findViewById(R.id.rv_login_mode);
        FrameLayout layMeasureLayout = findViewById(R.id.measure_layout);

        setupChannelGrid(rvRoot, loginPlats);

        // In landscape with more than 4 channels, the frame is 511dp by 155dp with a 49dp top
        // margin and is centred horizontally. For example, 6 channels in portrait instead get
        // 355dp width, wrap-content height and full centring.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp2px(hasManyChannels(loginPlats) ? 511 : 355),
                hasManyChannels(loginPlats) ? dp2px(155) : ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, hasManyChannels(loginPlats) ? dp2px(49) : 0, 0, 0);
        lp.gravity = hasManyChannels(loginPlats) ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        layMeasureLayout.setLayoutParams(lp);

        // In PC mode the grid gets a minimum of 320dp by 250dp, even when there are few channels.
        if (PcModeChecker.getInstance().isPcMode()) {
            rvRoot.setMinimumHeight(dp2px(250));
            rvRoot.setMinimumWidth(dp2px(320));
        }
    }

    @Override
    public void showAfter() {
        super.showAfter();
    }

    private boolean hasManyChannels(List<ThirdChannel> list){
        // Strictly more than 4, so 4 channels in landscape still use the single-column layout.
        return isLandscape() && list.size() > 4;
    }

    private void setupChannelGrid(RecyclerView rv, List<ThirdChannel> list){
        BaseListAdapter<ThirdChannel> adapter = new BaseListAdapter<ThirdChannel>(activity, list) {

            @Override
            public int getLayoutId(int viewType) {
                return ResourceHelper.getLayoutId(context, "hg_sdk_item_login_mode");
            }

            @Override
            public void bindItem(ItemViewHolder holder, int position, ThirdChannel model) {
                // Resources are looked up by name at bind time: each channel gives the names of
                // its rectangle drawable and long login label.
                holder.getImageView(ResourceHelper.getIdId(context, "img")).setImageResource(ResourceHelper.getDrawableId(context, model.getRectangleDrawableIdName()));
                holder.getTextView(ResourceHelper.getIdId(context, "text")).setText(context.getString(ResourceHelper.getStringId(context, model.getLongLoginName())));
                // In the two-column layout each row gets 1dp left and 20dp right padding, which
                // spaces the columns apart. Otherwise there is no horizontal padding.
                holder.getView(ResourceHelper.getIdId(context, "ll_root")).setPadding(hasManyChannels(list) ? dp2px(1) : 0,0, hasManyChannels(list) ? dp2px(20) : 0, 0);
            }
        };

        // Uses two vertical columns only when hasManyChannels is true, otherwise one.
        rv.setLayoutManager(new GridLayoutManager(activity, hasManyChannels(list) ? 2 : 1, GridLayoutManager.VERTICAL, false));
        adapter.setOnItemClickListener((view, sectionPos) -> {
            // sectionPos indexes the same list the adapter was built from.
            onChannelClicked(list.get(sectionPos));
        });
        rv.setAdapter(adapter);
    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_login_new_model_one;
    }

    private void loginPlayGame(){
        Logger.d("LoginModelOneDialog","getPlayGameInfo.");
        // Cancel and failure leave the dialog as it is, showing the list already built by
        // createLoginList.
        ThirdController.loginThird(activity, ThirdChannel.PLAY_GAME, new OnLoginListener() {
            @Override
            public void onLoginCancel(ThirdChannel thirdChannel) {

            }

            @Override
            public void onLoginFailed(ThirdChannel thirdChannel, String errorMsg) {

            }

            @Override
            public void onLoginSucceed(ThirdChannel thirdChannel, LoginResult loginResult) {
                Logger.d("LoginModelOneDialog","getPlayGameInfo success, start to query.");
                // The PLAY_GAME openId, username and access token are stored as the mode name,
                // config key and config value. The list is then rebuilt, including the base
                // class's createLoginList.
                PcModeChecker.getInstance().setModeName(loginResult.getOpenId());
                PcModeChecker.getInstance().setConfigKey(loginResult.getUsername());
                PcModeChecker.getInstance().setConfigValue(loginResult.getAccessToken());
                createLoginList();
            }
        });
    }

    private boolean isPlayGameAvailable(){
        // True only when PC mode is on and the global settings enable the PLAY_GAME option.
        return PcModeChecker.getInstance().isPcMode() && Global.getInstance().isShowPlayGame();
    }
}
