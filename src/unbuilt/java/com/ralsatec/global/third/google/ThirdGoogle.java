package com.ralsatec.global.third.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.bean.NotifyOrderFailPurchase;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.domain.GooglePlayOrder;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.listener.IGoogleOrderListener;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google login via Credential Manager and Play Billing. The pay chain runs pay, startSetup, then
 * the product and purchase queries, launchBillingFlow, onPurchasesUpdated, processPurchases,
 * notifyOrder and server verification, then consume or acknowledge, and finally paySucceed.
 */
public class ThirdGoogle extends BaseThird implements PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener {
    private static final String TAG = "hgsdk.ThirdGoogle";

    /**
     * Compared with OrderResult.getSubscribe(), where 0 is a one-time product and 1 is a
     * subscription.
     */
    private static final int PAY_TYPE_IN_APP = 0;
    private static final int PAY_TYPE_SUBS = 1;
    /**
     * Minimum gap in milliseconds between handled onPurchasesUpdated calls.
     */
    private static final long ON_PURCHASE_UPDATE_INTERVAL = 1000;
    /**
     * Minimum gap in milliseconds between purchase queries.
     */
    private static final long DEFAULT_INTERVAL = 10000L;
    private static final int ACCOUNT_REQUEST_CODE = 1004;

    private OnPayListener mOnPayListener;
    private OrderResult mOrderResult;

    /**
     * 支付状态：
     * 1 - 支付
     * 0 - 订阅
     */
    private int mPurchaseState = 1;

    private OnLoginListener mOnLoginListener;
    private BillingClient billingClient;

    /**
     * Starts at 0, so the first call always passes the interval check.
     */
    private long lastOnPurchaseUpdateTimestamp = 0;
    private long lastQueryPurchasesTimestamp = 0;
    /**
     * Filled from the current order just before consume or acknowledge, and read in their async
     * callbacks.
     */
    private double amount = 0;
    private String currency = "";

    public ThirdGoogle(Activity activity) {
        super(activity);
    }

    @Override
    public void init(Map<String, Object> params) {
        Logger.d(TAG, "init");
    }

    @Override
    public void login(OnLoginListener onLoginListener) {
        Logger.d(TAG, "login");
        mOnLoginListener = onLoginListener;

        // 自动登录，不显示google账号列表
        loginExecutor(getGoogleIdOption(true, true), GoogleLoginStage.AUTHORIZED_ACCOUNTS);
    }

    /**
     * Each stage falls back to the next on NoCredentialException: AUTHORIZED_ACCOUNTS, then
     * ALL_DEVICE_ACCOUNTS, then EXPLICIT_SIGN_IN. In the last stage it is reported through
     * onLoginFailed. A null option means the client id meta-data is missing or empty.
     */
    private void loginExecutor(CredentialOption option, final GoogleLoginStage loginStage) {
        if (option == null) {
            if (mOnLoginListener != null) {
                mOnLoginListener.onLoginFailed(getChannel(), "google server id is empty.check config..");
            }
            return;
        }

        // 设置一个登录请求
        GetCredentialRequest request = createCredentialRequest(option);

        // 设置取消监听
        CredentialManager credentialManager = CredentialManager.create(mActivity.getApplicationContext());
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Logger.d(TAG, "google...login...onCancel");
                if (mOnLoginListener != null) {
                    mOnLoginListener.onLoginCancel(getChannel());
                }
            }
        });

        // 异步回调登录结果
        credentialManager.getCredentialAsync(mActivity,
                request,
                cancellationSignal,
                Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        // 登录成功
                        handleSignIn(result);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // 登录异常
                        Logger.d(TAG, "google...login...onError:" + e);

                        // 在主线程中回调出Error
                        CommonUtils.runOnMainThread(mActivity, new Runnable() {
                            @Override
                            public void run() {
                                if (e == null) {
                                    if (mOnLoginListener != null) {
                                        mOnLoginListener.onLoginFailed(getChannel(), "Login..onError: unknown err");
                                    }
                                } else {
                                    if (e instanceof GetCredentialCancellationException) {
                                        if (mOnLoginListener != null) {
                                            mOnLoginListener.onLoginCancel(getChannel());
                                        }
                                    } else if (e instanceof NoCredentialException && loginStage == GoogleLoginStage.AUTHORIZED_ACCOUNTS) {
                                        // Second stage: any account on the device, with no
                                        // auto-select, so the user chooses.
                                        loginExecutor(getGoogleIdOption(false, false), GoogleLoginStage.ALL_DEVICE_ACCOUNTS);
                                    } else if (e instanceof NoCredentialException && loginStage == GoogleLoginStage.ALL_DEVICE_ACCOUNTS) {
                                        // Last stage: the explicit Sign in with Google flow.
                                        loginExecutor(getSignInWithGoogleOption(), GoogleLoginStage.EXPLICIT_SIGN_IN);
                                    } else {
                                        if (mOnLoginListener != null) {
                                            mOnLoginListener.onLoginFailed(getChannel(), e.getMessage());
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Returns null when the client id meta-data is missing or empty. loginExecutor reports that as
     * a config failure.
     */
    private GetGoogleIdOption getGoogleIdOption(boolean filterByAuthorizedAccounts, boolean autoSelectEnabled) {
        // 获取提供的谷歌id
        String serverClientId = CommonUtils.getMetaData(mActivity, "com.google.hr.services.web.client.id");
        if (TextUtils.isEmpty(serverClientId)) {
            Logger.d(TAG, "googleAuthInit...client id is empty, return");
            return null;
        }

        // 设置登录选项
        GetGoogleIdOption.Builder builder = new GetGoogleIdOption.Builder();
        builder.setServerClientId(serverClientId);
        builder.setFilterByAuthorizedAccounts(filterByAuthorizedAccounts);
        builder.setAutoSelectEnabled(autoSelectEnabled);
        // Every option built gets a fresh nonce, so each login stage sends a different one.
        builder.setNonce(createNonce());
        return builder.build();
    }

    /**
     * 32 random bytes encode to 44 Base64 characters (11 groups of 4, one '=' pad). NO_WRAP keeps
     * a line break out of the nonce.
     */
    private static String createNonce() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private GetSignInWithGoogleOption getSignInWithGoogleOption() {
        // 获取提供的谷歌id
        String serverClientId = CommonUtils.getMetaData(mActivity, "com.google.hr.services.web.client.id");
        if (TextUtils.isEmpty(serverClientId)) {
            Logger.d(TAG, "googleAuthInit...client id is empty, return");
            return null;
        }

        // 设置登录选项
        GetSignInWithGoogleOption.Builder builder = new GetSignInWithGoogleOption.Builder(serverClientId);
        builder.setNonce(createNonce());
        return builder.build();
    }

    private GetCredentialRequest createCredentialRequest(CredentialOption option) {
        // 在创建登录请求之类，在option中设置登录请求参数
        GetCredentialRequest.Builder builder = new GetCredentialRequest.Builder();
        builder.addCredentialOption(option);
        return builder.build();
    }

    /**
     * The result is handled on the main thread. It is dropped when no login listener is set. Only
     * a CustomCredential of the Google ID token type can succeed; any other credential fails with
     * its type in the message.
     */
    private void handleSignIn(GetCredentialResponse result) {
        // 处理google返回的登录结果，需要在主线程中回调出登录结果
        CommonUtils.runOnMainThread(mActivity, new Runnable() {
            @Override
            public void run() {
                // 检查GoogleIdTokenCredential返回值是否有用
                Logger.d(TAG, "google..result..handleSignIn");

                if (mOnLoginListener == null) {
                    Logger.d(TAG, "google..result..handleSignIn..mOnLoginListener..null");
                    return;
                }
                // 检查google返回是否有值
                if (result == null) {
                    Logger.d(TAG, "google..result..handleSignIn..null");
                    mOnLoginListener.onLoginFailed(getChannel(), ErrorCode2.LOGIN_GOOGLE_TOKEN_EMPTY.describe());
                    return;
                }

                // 拿到凭证数据
                Credential credential = result.getCredential();

                // 检查google返回有用的登录数据
                if (credential instanceof CustomCredential) {
                    Logger.d(TAG, "google..result..handleSignIn..CustomCredential");
                    if (credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                        try {
                            // 在这里拿到我们需要的id-token，以及用户信息
                            GoogleIdTokenCredential idTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                            String idToken = idTokenCredential.getIdToken();
                            String name = idTokenCredential.getDisplayName();
                            String email = idTokenCredential.getId();
                            Logger.d(TAG, "google..result..handleSignIn..CustomCredential..name:" + name + ",id:" + email);

                            // 未获取到token的处理，需要返回error到接口
                            if (TextUtils.isEmpty(idToken)) {
                                mOnLoginListener.onLoginFailed(ThirdChannel.GOOGLE, ErrorCode2.LOGIN_GOOGLE_TOKEN_EMPTY.describe());
                                return;
                            }

                            // token以"error -"开头时按登录失败回调
                            if (idToken.startsWith("error -")) {
                                // When the text contains "Autorization", the listener gets an
                                // empty message instead of the token text.
                                mOnLoginListener.onLoginFailed(ThirdChannel.GOOGLE, idToken.contains("Autorization") ? "" : idToken);
                                return;
                            }

                            LoginResult loginResult = new LoginResult(getChannel());
                            loginResult.setAccessToken(idToken);
                            loginResult.setUsername(name);
                            loginResult.setEmail(email);
                            // Every successful login carries the extra "new" with value "1".
                            loginResult.putExtra("new", "1");

                            mOnLoginListener.onLoginSucceed(getChannel(), loginResult);
                        } catch (Throwable e) {
                            Logger.d(TAG, "Received an invalid google id token response：" + e.getMessage());
                            mOnLoginListener.onLoginFailed(getChannel(), "Received an invalid google id token response");
                        }
                    } else {
                        Logger.d(TAG, "Unexpected type of credential1:" + credential.getType());
                        mOnLoginListener.onLoginFailed(getChannel(), "Unexpected type of credential1:" + credential.getType());
                    }

                } else {
                    Logger.d(TAG, "Unexpected type of credential2:" + credential.getType());
                    mOnLoginListener.onLoginFailed(getChannel(), "Unexpected type of credential2:" + credential.getType());
                }

            }// end run
        });
    }

    @Override
    public void pay(final OrderResult orderResult, OnPayListener onPayListener) {
        Logger.d(TAG, "pay");
        mOnPayListener = onPayListener;
        mOrderResult = orderResult;
        // 支付前停止定时查询单
        ThirdGoogleUtil.stopQueryTimer();
        // 启动支付，到onBillingSetupFinished,连接google
        startSetup();
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.GOOGLE;
    }

    @Override
    public boolean isSessionValid() {
        // 返回服务端session是否有效
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Logger.e(TAG, "onActivityResult...requestCode:" + resultCode);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            Logger.e(TAG, "onActivityResult Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "google destroy");
        if (billingClient != null && billingClient.isReady()) {
            Logger.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }

        // 重新启动定时查询
        ThirdGoogleUtil.startQueryTimer(mActivity);
    }

    /**
     * google支付
     * 启动IAB的初始化,初始化成功后触发onBillingSetupFinished,在下面直接查询SkuDetails
     */
    private void startSetup() {
        // The client is built once per instance and reused. When it is not ready,
        // onBillingSetupFinished runs the product and purchase queries after connecting; when it
        // is ready they run at once. Both paths run the same two queries.
        Logger.d(TAG, "startSetup");
        // 初始化连接
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mActivity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .enableAutoServiceReconnection()
                    .build();
        }

        // 断开连接后的处理
        if (!billingClient.isReady()) {
            Logger.d(TAG, "BillingClient: Start connection...");
            // 开始连接
            billingClient.startConnection(this);
        } else {
            Logger.d(TAG, "startSetup...BillingClient..is...ready");

            // 查询商品详情
            querySkuDetails();

            // 查询未完成的购买
            queryPurchases();
        }
    }

    /**
     * onBillingSetupFinished  连接Google客户端，监听连接状态变化
     *
     * @param billingResult
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any exception while handling setup is reported as a pay failure.
        try {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Logger.d(TAG, "onBillingSetupFinished responseCode:" + responseCode + " " + debugMessage);

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // 连接成功
                    // 查询商品详情
                    querySkuDetails();
                    // 查询未完成的购买
                    queryPurchases();
                    break;
                default:
                    // 连接失败
                    payFailed("onBillingSetupFinished code:" + responseCode + ",msg:" + debugMessage);
                    break;

            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            e.printStackTrace();
            payFailed("onBillingSetupFinished ex:" + e.getMessage());
        }
    }

    /**
     * IAB服务断开连接
     */
    @Override
    public void onBillingServiceDisconnected() {
        Logger.d(TAG, "onBillingServiceDisconnected");
        // Reported as a pay failure. payFailed does nothing when no pay listener is set, for
        // example when only queryPurchases connected.
        payFailed("onBillingServiceDisconnected");
    }

    /**
     * queryProductDetailsAsync异步查询商品详情
     */
    public void querySkuDetails() {
        // Reads mOrderResult. If it is null, the exception is only logged and the pay listener
        // receives no callback.
        try {
            Logger.d(TAG, "queryProductDetails target product id:" + mOrderResult.getGoodsId());
            // A subscribe value of 1 queries a subscription, and any other value queries a
            // one-time product.
            String productType = mOrderResult.getSubscribe() == 1 ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
            List<QueryProductDetailsParams.Product> productDetailsList = new ArrayList<>();
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(mOrderResult.getGoodsId()).setProductType(productType).build();
            productDetailsList.add(product);

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productDetailsList)
                    .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    onProductSkuResponseV2(billingResult, queryProductDetailsResult);
                }
            });
        } catch (Exception e) {
            Logger.d(TAG, "querySkuDetails　Exception" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * onProductSkuResponse 查询商品详情的接口回调
     *
     * @param billingResult
     * @param queryProductDetailsResult
     */
    public void onProductSkuResponseV2(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        Logger.d(TAG, "onProductSkuResponseV2");

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger.d(TAG, "onProductSkuResponseV2 responseCode:" + responseCode + " " + debugMessage);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                payFailed("onProductSkuResponseV2 FEATURE_NOT_SUPPORTED:" + responseCode + ",msg:" + debugMessage);
                return;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Logger.d(TAG, "onProductSkuResponseV2 USER_CANCELED:" + responseCode + " " + debugMessage);
                payCanceled("onProductSkuResponseV2 USER_CANCELED:" + responseCode + ",msg:" + debugMessage);
                return;
            case BillingClient.BillingResponseCode.OK:
                // 成功获取商品详情
                List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();
                if (skuDetailsList == null) {
                    Logger.d(TAG, "onProductSkuResponseV2 ok: null productDetails list");
                    payFailed("onProductSkuResponseV2:null productDetails list");
                    return;
                }

                if (skuDetailsList.isEmpty()) {
                    Logger.d("没有查到商品，检查谷歌后台是否有该商品或者谷歌账号是否在已支持的地区");
                    payFailed("onProductSkuResponseV2 : Product information not found.");
                    return;
                } else {
                    List<BillingFlowParams.ProductDetailsParams> ProductDetailsParamsList = new ArrayList<>();
                    for (ProductDetails skuDetails : skuDetailsList) {
                        // A subscription needs an offer token in the billing flow, so the first
                        // non-empty token is used. If no offer has one, the pay fails before the
                        // flow starts.
                        if (BillingClient.ProductType.SUBS.equals(skuDetails.getProductType()) && skuDetails.getSubscriptionOfferDetails() != null) {
                            String subOfferToken = "";
                            for (ProductDetails.SubscriptionOfferDetails offerDetails : skuDetails.getSubscriptionOfferDetails()) {
                                subOfferToken = offerDetails.getOfferToken();
                                if (!TextUtils.isEmpty(subOfferToken)) {
                                    break;//拿到OfferToken就跳出
                                }
                            }
                            if (TextUtils.isEmpty(subOfferToken)) {
                                Logger.d(TAG, "onProductSkuResponseV2..subs...offerToken..is..null,支付失败，没查到订阅token");
                                payFailed("onProductSkuResponseV2..subs...offerToken..is..null");
                                return;
                            }
                            ProductDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails)
                                    .setOfferToken(subOfferToken)
                                    .build());
                        } else {
                            ProductDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails)
                                    .build());
                        }
                    }

                    if (!ProductDetailsParamsList.isEmpty()) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setObfuscatedAccountId(mOrderResult.getHgOrderNum())
                                .setProductDetailsParamsList(ProductDetailsParamsList)
                                .build();
                        Logger.d(TAG, "onProductSkuResponse launchProductBillingFlow start");
                        // 去购买商品
                        launchBillingFlow(mActivity, billingFlowParams);
                    } else {
                        payFailed("onProductSkuResponse ok: count 0");
                    }
                }
                break;
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Logger.d(TAG, "onProductSkuResponseV2 ERROR: " + responseCode + " " + debugMessage);
                payFailed("onProductSkuResponseV2 ERROR:" + responseCode + ",msg:" + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Only logged, and the pay listener receives no callback for this code.
                Logger.d(TAG, "onProductSkuResponseV2:ITEM_ALREADY_OWNED");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                payFailed("onProductSkuResponseV2 ITEM_NOT_OWNED:" + responseCode + ",msg:" + debugMessage);
                break;
            default:
                // 获取商品详情失败
                Logger.d(TAG, "onProductSkuResponseV2 failed, responseCode: " + responseCode + " " + debugMessage);
                payFailed("onProductSkuResponseV2 failed, responseCode: " + responseCode + ",msg:" + debugMessage);
                break;
        }
    }

    public void queryPurchases() {

        // 初始化连接
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mActivity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .enableAutoServiceReconnection()
                    .build();
        }

        // 每次查询时间超过10秒后才允许重复查询
        if (System.currentTimeMillis() - lastQueryPurchasesTimestamp < DEFAULT_INTERVAL) {
            Logger.d("needn't queryPurchases, timestamp too short");
            return;
        }
        Logger.d(TAG, "queryPurchases");
        lastQueryPurchasesTimestamp = System.currentTimeMillis();
        if (!billingClient.isReady()) {
            Logger.d(TAG, "queryPurchases: BillingClient is not ready");
            // A one-off listener for this query. A disconnect is only logged, and the query runs
            // whatever response code the setup finishes with.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Logger.d(TAG, "queryPurchases: onBillingServiceDisconnected");
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    queryPurchasesAsync();
                }
            });
        } else {
            queryPurchasesAsync();
        }
    }

    private void queryPurchasesAsync() {
        Logger.d(TAG, "ThirdGoogle...queryPurchasesAsync...start");
        // With no current order only one-time products are checked. Subscriptions are checked only
        // while a subscription order is set, and any other subscribe value issues no query.
        if (mOrderResult == null) {
            // 查询1次性商品
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
        } else {
            if (mOrderResult.getSubscribe() == PAY_TYPE_IN_APP) {
                // 查询1次性商品
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
            } else if (mOrderResult.getSubscribe() == PAY_TYPE_SUBS) {
                // 查询订阅商品
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), this);
            }
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        Logger.d("onQueryPurchasesResponse, list.size:" + list.size());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // 如果判定队列为空，直接return
            if (list.isEmpty()) {
                Logger.d("没有未完成交易商品");
            } else {
                // 有未完成交易的商品
                processPurchases(list);
            }
        } else {
            Logger.d("查询Google未完成交易报错,错误码：" + billingResult.getResponseCode() + ";message:" + billingResult.getDebugMessage());
        }
    }

    // 去支付
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        Logger.d(TAG, "launchBillingFlow");
        if (!billingClient.isReady()) {
            Logger.d(TAG, "launchBillingFlow: BillingClient is not ready");
            payFailed("launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger.d(TAG, "launchBillingFlow BillingResponse:" + responseCode + " " + debugMessage);
    }


    /**
     * 支付回调
     *
     * @param billingResult
     * @param purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // 两次回调间隔不足1s时忽略
        if (System.currentTimeMillis() - lastOnPurchaseUpdateTimestamp < ON_PURCHASE_UPDATE_INTERVAL) {
            Logger.d(TAG, "onPurchasesUpdated too short, return");
            return;
        }
        if (billingResult == null) {
            Logger.d(TAG, "onPurchasesUpdated: null BillingResult");
            payFailed("onPurchasesUpdated: null BillingResult");
            return;
        }
        lastOnPurchaseUpdateTimestamp = System.currentTimeMillis();
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger.d(TAG, "onPurchasesUpdated responseCode:" + responseCode + " " + debugMessage);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                if (purchases == null) {
                    Logger.d(TAG, "onPurchasesUpdated: null purchase list");
                    payFailed("processPurchases: with no purchases");
                } else {
                    Logger.d(TAG, "onPurchasesUpdated processPurchases");
                    // 处理支付结果
                    processPurchases(purchases);
                }
                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                Logger.d(TAG, "onPurchasesUpdated: User canceled the purchase");
                payCanceled("onPurchasesUpdated: User canceled the purchase");
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                Logger.d(TAG, "onPurchasesUpdated:ITEM_ALREADY_OWNED");
                payFailed("ITEM_ALREADY_OWNED");
                break;
            }

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                Logger.d(TAG, "onPurchasesUpdated DEVELOPER_ERROR: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                payFailed("Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.");
                break;
            }

            default: {
                Logger.d(TAG, "onPurchasesUpdated failed, responseCode:" + responseCode + " " + debugMessage);
                payFailed("onPurchasesUpdated failed, responseCode:" + responseCode + ",msg:" + debugMessage);
            }
        }
    }

    private NotifyOrderFailPurchase createGlobalPurchase(Purchase purchase) {
        NotifyOrderFailPurchase newPurchase = new NotifyOrderFailPurchase();
        newPurchase.setOrderId(purchase.getOrderId());
        newPurchase.setSignature(purchase.getSignature());
        newPurchase.setOriginalJson(purchase.getOriginalJson());
        newPurchase.setPurchaseState(purchase.getPurchaseState());
        newPurchase.setPurchaseToken(purchase.getPurchaseToken());
        newPurchase.setObfuscatedAccountId(purchase.getAccountIdentifiers().getObfuscatedAccountId());

        return newPurchase;
    }

    // 处理支付结果
    private void processPurchases(List<Purchase> purchases) {
        Logger.d(TAG, "processPurchases");

        // onQueryPurchasesResponse filters out empty lists, so this failure comes from
        // onPurchasesUpdated with an empty list.
        if (purchases != null && !purchases.isEmpty()) {
            Logger.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
            for (Purchase purchase : purchases) {
                Logger.d(TAG, "processPurchases...for");
                // 判断购买是否带有SDK订单号
                if (TextUtils.isEmpty(Objects.requireNonNull(purchase.getAccountIdentifiers()).getObfuscatedAccountId())) {
                    // 字段为空，不进行补单和报错，收集来进行记录
                    JSONObject errorParams = new JSONObject();
                    try {
                        errorParams.put("origin_json", purchase.getOriginalJson());
                        errorParams.put("order_id", purchase.getOrderId());
                        errorParams.put("purchase_token", purchase.getPurchaseToken());
                        errorParams.put("type", "subscribe");
                    } catch (JSONException e) {
                    }
                    DataAnalyzeUtils.track(mActivity, "query_end_no_hg_order_num", errorParams);
                } else {
                    if (mOrderResult == null) {
                        Logger.d(TAG, "processPurchases...for, null mOrderResult");
                        // With no current order, the purchase is treated as a one-time product and
                        // will be consumed.
                        notifyOrder(purchase, 0);
                    } else {
                        notifyOrder(purchase, mOrderResult.getSubscribe());
                    }
                }

            }
        } else {
            Logger.d(TAG, "processPurchases: with no purchases");
            payFailed("processPurchases: with no purchases");
        }
    }

    private void notifyOrder(Purchase purchase, int subscribe) {

        // Only PURCHASED purchases go to server verification. After the server answers "success",
        // a purchase the server already consumed is reported directly. Otherwise a one-time
        // product is consumed and a subscription is acknowledged. Any other subscribe value gets
        // neither step and no pay callback.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            DataAnalyzeUtils.getTicketFromSDK(mActivity, purchase.getOrderId(), purchase.getOriginalJson(), mOrderResult, null, "Google Pay");
            ThirdGoogleUtil.handleNotifyOrder(mActivity, purchase, new IGoogleOrderListener() {
                @Override
                public void onRet(String ret, GooglePlayOrder order) {
                    if (ret.equals("success")) {
                        DataAnalyzeUtils.getTicketFromServer(mActivity, mOrderResult,
                                null, purchase.getOrderId(), purchase.getOriginalJson(),
                                "Google Pay", "1", "success");

                        // The server has already consumed this purchase, so it is neither consumed
                        // nor acknowledged on the device.
                        if (order != null && order.isConsumeByServer()) {
                            notifyServerConsumed(purchase);
                        } else {
                            if (subscribe == PAY_TYPE_IN_APP) {
                                doConsume(purchase);
                            } else if (subscribe == PAY_TYPE_SUBS) {
                                // 去acknowledge
                                doAcknowledge(purchase);
                            }
                        }
                    } else {
                        DataAnalyzeUtils.getTicketFromServer(mActivity, mOrderResult,
                                null, purchase.getOrderId(), purchase.getOriginalJson(),
                                "Google Pay", "0", ret);

                        payFailed("verify receipt fail");
                    }
                }
            });
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            JSONObject errorParams = new JSONObject();
            try {
                errorParams.put("origin_json", purchase.getOriginalJson());
                errorParams.put("order_id", purchase.getOrderId());
                errorParams.put("purchase_token", purchase.getPurchaseToken());
            } catch (JSONException e) {
            }
            DataAnalyzeUtils.track(mActivity, "google_purchase_status_pending", errorParams);
            Logger.d("支付状态是等待...");
            // A pending purchase is reported as a failure but not consumed, so a later purchase
            // query returns it again and it is processed once its state is PURCHASED.
            payFailed("purchase status pending:" + purchase.getPurchaseState());
        } else {
            Logger.d("支付状态异常，回调失败状态:" + purchase.getPurchaseState());
            Logger.d("支付状态异常，回调失败原始数据:" + purchase.getOriginalJson());
            payFailed("payment status fail:" + purchase.getPurchaseState());
            JSONObject errorParams = new JSONObject();
            try {
                errorParams.put("origin_json", purchase.getOriginalJson());
                errorParams.put("order_id", purchase.getOrderId());
                errorParams.put("purchase_token", purchase.getPurchaseToken());
            } catch (JSONException e) {
            }
            DataAnalyzeUtils.track(mActivity, "google_purchase_status_failed", errorParams);
        }
    }

    private void notifyServerConsumed(Purchase purchase) {
        CommonUtils.runOnMainThread(mActivity, () -> {
            Logger.d(TAG, "notifyServerConsumed start");
            // With no current order, a server-consumed purchase is reported with amount 0 and an
            // empty currency.
            double payAmount = mOrderResult != null ? mOrderResult.getAmount() : 0;
            String localCurrency = mOrderResult != null ? mOrderResult.getCurrency() : "";

            PayResult result = new PayResult();
            result.setStatus(mPurchaseState)
                    .setOrderId(purchase.getOrderId())
                    .setSignature(purchase.getSignature())
                    .setData(purchase.getOriginalJson())
                    .setAmount(payAmount)
                    .setHgOrderNum(purchase.getAccountIdentifiers().getObfuscatedAccountId())
                    .setCurrency(localCurrency);

            Logger.d("notifyServerConsumed end");

            paySucceed(result);
        });
    }

    /**
     * 1次性消费
     */
    private void doConsume(Purchase purchase) {
        Logger.d(TAG, "doConsume");
        if (mOrderResult != null) {
            amount = mOrderResult.getAmount();
            currency = mOrderResult.getCurrency();
            if (mOrderResult.getSubscribe() != PAY_TYPE_IN_APP) {
                return;
            }
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            // The consume result is handled on the main thread, and paySucceed or payFailed then
            // posts to the main thread again.
            billingClient.consumeAsync(consumeParams, (responseCode, purchaseToken) -> CommonUtils.runOnMainThread(mActivity, () -> {
                int responseCodeInner = responseCode.getResponseCode();
                String debugMessage = responseCode.getDebugMessage();
                Logger.d("doConsume consumeAsync BillingResponseCode:" + responseCodeInner + " " + debugMessage);

                if (responseCodeInner == BillingClient.BillingResponseCode.OK) {
                    Logger.d(TAG, "doConsume consumeAsync getPurchaseState:" + mPurchaseState);

                    PayResult result = new PayResult();
                    result.setStatus(mPurchaseState)
                            .setOrderId(purchase.getOrderId())
                            .setSignature(purchase.getSignature())
                            .setData(purchase.getOriginalJson())
                            .setAmount(amount)
                            .setHgOrderNum(purchase.getAccountIdentifiers().getObfuscatedAccountId())
                            .setCurrency(currency);
                    Logger.d("doConsume consumeAsync success");

                    paySucceed(result);
                } else {
                    // 拿不到具体错误码，失败结果直接回调debugMessage
                    Logger.d("doConsume consumeAsync failed！");
                    String failedDefault = ErrorCode2.PAY_FAILED.describeWithContext(mActivity);
                    payFailed(!TextUtils.isEmpty(debugMessage) ? "consumeAsync failed:" + debugMessage : failedDefault);
                }
            }));
        } else {
            payFailed("purchase state isn't purchased");
        }
    }

    /**
     * 非一次性消费
     */

    private void doAcknowledge(final Purchase purchase) {
        Logger.d(TAG, "doAcknowledge");
        if (mOrderResult != null) {
            amount = mOrderResult.getAmount();
            currency = mOrderResult.getCurrency();
            if (mOrderResult.getSubscribe() != PAY_TYPE_SUBS) {
                return;
            }
        }
        Logger.d(TAG, "doAcknowledge purchase.getPurchaseState:" + purchase.getPurchaseState());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Status 0 marks the result as a subscription before acknowledging.
            mPurchaseState = 0;
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // An already acknowledged purchase is left as is, and no result is reported for it.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    int responseCodeInner = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Logger.d("doAcknowledge BillingResponseCode:" + responseCodeInner + " " + debugMessage);

                    if (responseCodeInner == BillingClient.BillingResponseCode.OK) {
                        if (mPurchaseState == 0) {
                            Logger.d(TAG, "doAcknowledge getPurchaseState:" + mPurchaseState);
                            PayResult result = new PayResult();
                            result.setStatus(mPurchaseState)
                                    .setOrderId(purchase.getOrderId())
                                    .setSignature(purchase.getSignature())
                                    .setData(purchase.getOriginalJson())
                                    .setAmount(amount)
                                    .setHgOrderNum(purchase.getAccountIdentifiers().getObfuscatedAccountId())
                                    .setCurrency(currency);
                            Logger.d("doAcknowledge success");

                            paySucceed(result);
                        } else {
                            Logger.d("doAcknowledge failed");
                            payFailed("doAcknowledge failed, purchaseState:" + mPurchaseState + ",msg:" + debugMessage);
                        }
                    } else {
                        // 拿不到具体错误码，失败结果直接回调debugMessage
                        Logger.d("doAcknowledge failed！");
                        String failedDefault = ErrorCode2.PAY_FAILED.describeWithContext(mActivity);
                        payFailed(!TextUtils.isEmpty(debugMessage) ? "consumeAsync failed:" + debugMessage : failedDefault);
                    }
                });
            }
        }
    }

    /**
     * All pay results are posted to the main thread and dropped when no pay listener is set.
     */
    private void paySucceed(PayResult result) {
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (mOnPayListener != null) {
                mOnPayListener.onPaySucceed(getChannel(), result);
            }
        });
    }

    private void payFailed(String errorMsg) {
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (mOnPayListener != null) {
                mOnPayListener.onPayFailed(getChannel(), errorMsg);
            }
        });
    }

    private void payCanceled(String errorMsg) {
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (mOnPayListener != null) {
                mOnPayListener.onPayCancel(getChannel());
            }
        });
    }

    /**
     * Login stages in fallback order. Each NoCredentialException moves to the next one.
     */
    private enum GoogleLoginStage {
        AUTHORIZED_ACCOUNTS,
        ALL_DEVICE_ACCOUNTS,
        EXPLICIT_SIGN_IN
    }

}
