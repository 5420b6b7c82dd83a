/*
 * Assembles the object graph behind one payment UI root container from five outside sources: an
 * app component plus payment, domain, logging and platform tools. The builder collects and
 * null-checks them, then build() hands them to RootContainerComponentImpl, whose constructor runs
 * initialize once to create every provider field in dependency order. Leaf providers fetch their
 * value from one of the five sources on each get(), while chosen bindings are wrapped in
 * DoubleCheck or SingleCheck and shared for the life of one component. View models and fragments
 * are reached through maps keyed by class, and the router, which view models need and which itself
 * needs a fragment provider, is tied into the graph through a DelegateFactory filled at the end of
 * initialize.
 */
package com.obvator.paylib.paylibnative.ui.rootcontainer.internaldi;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.lifecycle.ViewModel;

import com.flatten.hierarchy.dagger.DelegateFactory;
import com.flatten.hierarchy.dagger.DoubleCheck;
import com.flatten.hierarchy.dagger.MapBuilder;
import com.flatten.hierarchy.dagger.MapProviderFactory;
import com.flatten.hierarchy.dagger.Preconditions;
import com.flatten.hierarchy.dagger.SingleCheck;
import com.obvator.paylib.paylibdomain.api.cards.CardsHolder;
import com.obvator.paylib.paylibdomain.api.deeplink.DeeplinkHandler;
import com.obvator.paylib.paylibdomain.api.deeplink.PaylibDeeplinkFactory;
import com.obvator.paylib.paylibdomain.api.deeplink.interactors.DeeplinkSupportInteractor;
import com.obvator.paylib.paylibdomain.api.di.PaylibDomainTools;
import com.obvator.paylib.paylibdomain.api.invoice.InvoiceHolder;
import com.obvator.paylib.paylibdomain.api.invoice.InvoicePaymentInteractor;
import com.obvator.paylib.paylibdomain.api.mobileb.interactors.MobileBPaymentsInteractor;
import com.obvator.paylib.paylibdomain.api.mobileb.interactors.MoblieBOtpCodeInteractor;
import com.obvator.paylib.paylibdomain.api.payment.PaymentMethodSelector;
import com.obvator.paylib.paylibdomain.api.sbol.interactors.SbolAvailabilityInteractor;
import com.obvator.paylib.paylibdomain.api.sbp.interactors.BanksInteractor;
import com.obvator.paylib.paylibdomain.api.subscriptions.SubscriptionsInteractor;
import com.obvator.paylib.paylibdomain.api.tbank.interactors.TBankAvailabilityInteractor;
import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibnative.api.deviceauth.DeviceAuthDelegate;
import com.obvator.paylib.paylibnative.api.presentation.PaylibHostRouter;
import com.obvator.paylib.paylibnative.ui.analytics.AnalyticsTracker;
import com.obvator.paylib.paylibnative.ui.analytics.ScreenAnalytics;
import com.obvator.paylib.paylibnative.ui.analytics.ScreenAnalyticsFactory;
import com.obvator.paylib.paylibnative.ui.common.CommonUiConfig;
import com.obvator.paylib.paylibnative.ui.common.CommonUiConfigFactory;
import com.obvator.paylib.paylibnative.ui.common.CommonViewModel;
import com.obvator.paylib.paylibnative.ui.common.CommonViewModelFactory;
import com.obvator.paylib.paylibnative.ui.common.error.ErrorModelFactory;
import com.obvator.paylib.paylibnative.ui.common.error.ErrorScreenModel;
import com.obvator.paylib.paylibnative.ui.config.UiConfig;
import com.obvator.paylib.paylibnative.ui.core.common.CommonDependencies;
import com.obvator.paylib.paylibnative.ui.core.common.CommonDependenciesFactory;
import com.obvator.paylib.paylibnative.ui.core.interactors.sbp.SbpInteractor;
import com.obvator.paylib.paylibnative.ui.core.purchase.actions.PurchaseActionsFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.actions.PurchaseActionsHandler;
import com.obvator.paylib.paylibnative.ui.core.purchase.actions.PurchaseStatusAction;
import com.obvator.paylib.paylibnative.ui.core.purchase.actions.PurchaseStatusActionFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.domain.PurchaseInteractor;
import com.obvator.paylib.paylibnative.ui.core.purchase.domain.PurchaseInteractorFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.domain.PurchaseStatusDomain;
import com.obvator.paylib.paylibnative.ui.core.purchase.domain.PurchaseStatusDomainFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.models.PurchaseModel;
import com.obvator.paylib.paylibnative.ui.core.purchase.models.PurchaseModelFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.models.PurchaseStateModel;
import com.obvator.paylib.paylibnative.ui.core.purchase.models.PurchaseStateModelFactory;
import com.obvator.paylib.paylibnative.ui.core.sbolpay.SbolPayDeeplinkResolver;
import com.obvator.paylib.paylibnative.ui.core.sbolpay.SbolPayDeeplinkResolverFactory;
import com.obvator.paylib.paylibnative.ui.deviceauth.DeviceAuth;
import com.obvator.paylib.paylibnative.ui.deviceauth.DeviceAuthFactory;
import com.obvator.paylib.paylibnative.ui.di.AppComponent;
import com.obvator.paylib.paylibnative.ui.launcher.domain.FinishCodeReceiver;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherCommand;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherCommandFactory;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherFlow;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherFlowSource;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherInteractor;
import com.obvator.paylib.paylibnative.ui.rootcontainer.RootContainer;
import com.obvator.paylib.paylibnative.ui.routing.InternalPaylibRouter;
import com.obvator.paylib.paylibnative.ui.routing.PaylibRouter;
import com.obvator.paylib.paylibnative.ui.routing.PaylibRouterFactory;
import com.obvator.paylib.paylibnative.ui.screens.banks.BanksFragment;
import com.obvator.paylib.paylibnative.ui.screens.banks.BanksFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.banks.BanksViewModel;
import com.obvator.paylib.paylibnative.ui.screens.banks.BanksViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.cardsaving.CardSavingFragment;
import com.obvator.paylib.paylibnative.ui.screens.cardsaving.CardSavingFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.cardsaving.CardSavingViewModel;
import com.obvator.paylib.paylibnative.ui.screens.cardsaving.CardSavingViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.cards.CardsFragment;
import com.obvator.paylib.paylibnative.ui.screens.cards.CardsFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.cards.CardsViewModel;
import com.obvator.paylib.paylibnative.ui.screens.cards.CardsViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.deeplinkresult.DeeplinkResultFragment;
import com.obvator.paylib.paylibnative.ui.screens.deeplinkresult.DeeplinkResultFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.deeplinkresult.DeeplinkResultViewModel;
import com.obvator.paylib.paylibnative.ui.screens.deeplinkresult.DeeplinkResultViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.invoice.InvoiceFragment;
import com.obvator.paylib.paylibnative.ui.screens.invoice.InvoiceFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.invoice.InvoiceViewModel;
import com.obvator.paylib.paylibnative.ui.screens.invoice.InvoiceViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.invoice.viewobjects.InvoiceItem;
import com.obvator.paylib.paylibnative.ui.screens.invoice.viewobjects.InvoiceItemFactory;
import com.obvator.paylib.paylibnative.ui.screens.invoice.viewobjects.InvoiceViewObject;
import com.obvator.paylib.paylibnative.ui.screens.invoice.viewobjects.InvoiceViewObjectFactory;
import com.obvator.paylib.paylibnative.ui.screens.loading.LoadingFragment;
import com.obvator.paylib.paylibnative.ui.screens.loading.LoadingFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.loading.LoadingViewModel;
import com.obvator.paylib.paylibnative.ui.screens.loading.LoadingViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.manualupdate.ManualUpdateFragment;
import com.obvator.paylib.paylibnative.ui.screens.manualupdate.ManualUpdateFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.manualupdate.ManualUpdateViewModel;
import com.obvator.paylib.paylibnative.ui.screens.manualupdate.ManualUpdateViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileb.MobileBFragment;
import com.obvator.paylib.paylibnative.ui.screens.mobileb.MobileBFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileb.MobileBViewModel;
import com.obvator.paylib.paylibnative.ui.screens.mobileb.MobileBViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmFragment;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmStateFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmViewModel;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.paymenterror.PaymentErrorFragment;
import com.obvator.paylib.paylibnative.ui.screens.paymenterror.PaymentErrorFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.paymenterror.PaymentErrorViewModel;
import com.obvator.paylib.paylibnative.ui.screens.paymenterror.PaymentErrorViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.payment.PaymentFragment;
import com.obvator.paylib.paylibnative.ui.screens.payment.PaymentFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.payment.PaymentViewModel;
import com.obvator.paylib.paylibnative.ui.screens.payment.PaymentViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.paymentsuccess.PaymentSuccessFragment;
import com.obvator.paylib.paylibnative.ui.screens.paymentsuccess.PaymentSuccessFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.paymentsuccess.PaymentSuccessViewModel;
import com.obvator.paylib.paylibnative.ui.screens.paymentsuccess.PaymentSuccessViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.webpayment.WebPaymentFragment;
import com.obvator.paylib.paylibnative.ui.screens.webpayment.WebPaymentFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.webpayment.WebPaymentViewModel;
import com.obvator.paylib.paylibnative.ui.screens.webpayment.WebPaymentViewModelFactory;
import com.obvator.paylib.paylibnative.ui.widgets.bistro.BistroWidget;
import com.obvator.paylib.paylibnative.ui.widgets.bistro.BistroWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.card.CardWidget;
import com.obvator.paylib.paylibnative.ui.widgets.card.CardWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.card.domain.CardDomain;
import com.obvator.paylib.paylibnative.ui.widgets.card.domain.CardDomainFactory;
import com.obvator.paylib.paylibnative.ui.widgets.card.viewobjects.CardViewObject;
import com.obvator.paylib.paylibnative.ui.widgets.card.viewobjects.CardViewObjectFactory;
import com.obvator.paylib.paylibnative.ui.widgets.card.viewobjects.mappers.CardViewObjectMapper;
import com.obvator.paylib.paylibnative.ui.widgets.card.viewobjects.mappers.CardViewObjectMapperFactory;
import com.obvator.paylib.paylibnative.ui.widgets.mobile.MobileWidget;
import com.obvator.paylib.paylibnative.ui.widgets.mobile.MobileWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.paymentways.PaymentWays;
import com.obvator.paylib.paylibnative.ui.widgets.paymentways.PaymentWaysFactory;
import com.obvator.paylib.paylibnative.ui.widgets.paymentways.PaymentWaysWidget;
import com.obvator.paylib.paylibnative.ui.widgets.paymentways.PaymentWaysWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.sbolpay.SbolPayWidget;
import com.obvator.paylib.paylibnative.ui.widgets.sbolpay.SbolPayWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.tbank.TBankWidgetHandlerFactory;
import com.obvator.paylib.paylibnative.ui.widgets.tbank.TBankWidgetHandlerImpl;
import com.obvator.paylib.paylibnative.ui.widgets.webpay.WebPayWidget;
import com.obvator.paylib.paylibnative.ui.widgets.webpay.WebPayWidgetFactory;
import com.obvator.paylib.paylibnetwork.api.domain.WebViewCertificateVerifier;
import com.obvator.paylib.paylibpayment.api.di.PaylibPaymentTools;
import com.obvator.paylib.paylibpayment.api.network.applications.ApplicationsNetworkClient;
import com.obvator.paylib.paylibpayment.api.network.purchases.PurchasesNetworkClient;
import com.obvator.paylib.paylibplatform.api.coroutines.CoroutineDispatchers;
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools;

import java.util.Map;

import javax.inject.Provider;

/**
 * Entry point for RootContainerComponent. build() assembles it from the app component and the
 * payment, domain, logging and platform tools.
 */
public final class DaggerRootContainerComponent {
    /**
     * Each builder is independent. Components built from different builders share only what the
     * passed dependencies return.
     */
    public static Builder builder() {
        // No dependency is checked when the builder is created; a missing one is reported only
        // when build() runs.
        return new Builder();
    }

    /**
     * The builder holds plain references and passes them on unchanged, so a setter called after
     * build() affects the next component built but not one already returned.
     */
    public static final class Builder {
        /**
         * Each of these five fields starts null, is filled by exactly one setter and is tested by
         * exactly one requirement check in build().
         */
        private PaylibPaymentTools paymentTools;
        private PaylibDomainTools domainTools;
        private PaylibLoggingTools loggingTools;
        private AppComponent component;
        private PaylibPlatformTools platformTools;

        /**
         * A private constructor leaves builder() as the only way to obtain an instance.
         */
        private Builder() {
        }

        /**
         * All five dependencies are required. The checks run in this order, and the first missing
         * one stops the build with an error naming its class. Every call returns a new component
         * with its own cached instances, even when made on the same builder.
         */
        public RootContainerComponent build() {
            // Example: a builder given only payment and logging tools fails here on AppComponent,
            // although domain and platform tools are also absent; after adding setComponent, the
            // same builder would fail next on PaylibDomainTools, and after that on
            // PaylibPlatformTools.
            Preconditions.checkBuilderRequirement(this.component, AppComponent.class);
            Preconditions.checkBuilderRequirement(this.paymentTools, PaylibPaymentTools.class);
            Preconditions.checkBuilderRequirement(this.domainTools, PaylibDomainTools.class);
            Preconditions.checkBuilderRequirement(this.loggingTools, PaylibLoggingTools.class);
            Preconditions.checkBuilderRequirement(this.platformTools, PaylibPlatformTools.class);
            // The constructor takes the dependencies in the order app component, payment, domain,
            // logging, platform, which is not the order of the checks above.
            return new RootContainerComponentImpl(this.component, this.paymentTools, this.domainTools, this.loggingTools, this.platformTools);
        }

        /**
         * The setters reject null at once, so the only way to leave a dependency missing is to
         * skip its setter. Calling a setter again replaces the earlier value.
         */
        public Builder setComponent(AppComponent component) {
            // checkNotNull hands back its argument, so validation and assignment are one
            // statement, and returning this lets the five setters be chained before build().
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        /**
         * Domain tools back twelve leaf providers in the component, from BanksInteractorProvider
         * through MobileBOtpCodeInteractorProvider, so most screens depend on this one object.
         */
        public Builder setDomainTools(PaylibDomainTools paylibDomainTools) {
            this.domainTools = Preconditions.checkNotNull(paylibDomainTools);
            return this;
        }

        /**
         * Payment tools are read only by the purchases and applications network client providers.
         */
        public Builder setPaymentTools(PaylibPaymentTools paylibPaymentTools) {
            this.paymentTools = Preconditions.checkNotNull(paylibPaymentTools);
            return this;
        }

        /**
         * Platform tools are read only by ContextProvider and CoroutineDispatchersProvider.
         */
        public Builder setPlatformTools(PaylibPlatformTools paylibPlatformTools) {
            this.platformTools = Preconditions.checkNotNull(paylibPlatformTools);
            return this;
        }

        /**
         * Logging tools feed PaylibLoggerFactoryProvider and are also kept by the component itself
         * for getLoggerFactory.
         */
        public Builder setLoggingTools(PaylibLoggingTools paylibLoggingTools) {
            this.loggingTools = Preconditions.checkNotNull(paylibLoggingTools);
            return this;
        }
    }

    /**
     * Holds every binding for one root container. Instances cached through DoubleCheck or
     * SingleCheck live exactly as long as this object; all other bindings are resolved again on
     * each get().
     */
    public static final class RootContainerComponentImpl implements RootContainerComponent {
        /**
         * The same app component is also captured by each app-component provider made in
         * initialize, so the accessors and those providers read one source.
         */
        private final AppComponent appComponent;
        /**
         * Read only by getLoggerFactory; PaylibLoggerFactoryProvider receives the same tools
         * object as its own argument.
         */
        private final PaylibLoggingTools loggingTools;
        private final RootContainerComponentImpl rootContainerComponentImpl;
        /**
         * None of the provider fields is final because initialize, not the constructor, assigns
         * them; each is written exactly once there and afterwards only read by later factories,
         * the two maps and the accessors.
         */
        private Provider<RootContainer> rootContainerProvider;
        private Provider<PaylibHostRouter> hostRouterProvider;
        private Provider<LauncherInteractor> launcherInteractorProvider;
        private Provider<AnalyticsTracker> analyticsTrackerProvider;
        private Provider<UiConfig> uiConfigProvider;
        private Provider<Context> contextProvider;
        private Provider<BanksInteractor> banksInteractorProvider;
        private Provider<SbpInteractor> sbpInteractorProvider;
        private Provider<FinishCodeReceiver> finishCodeReceiverProvider;
        /**
         * Holds a DelegateFactory rather than the router; every consumer receives this same object
         * during initialize, and only its delegate is filled in at the end.
         */
        private Provider<InternalPaylibRouter> internalPaylibRouterProvider;
        private Provider<PaylibLoggerFactory> paylibLoggerFactoryProvider;
        private Provider<BanksViewModel> banksViewModelProvider;
        private Provider<InvoiceHolder> invoiceHolderProvider;
        private Provider<InvoicePaymentInteractor> invoicePaymentInteractorProvider;
        private Provider<CoroutineDispatchers> coroutineDispatchersProvider;
        private Provider<PaymentWays> paymentWaysProvider;
        private Provider<DeeplinkHandler> deeplinkHandlerProvider;
        private Provider<PaylibDeeplinkFactory> paylibDeeplinkFactoryProvider;
        private Provider<SbolAvailabilityInteractor> sbolAvailabilityInteractorProvider;
        private Provider<DeeplinkSupportInteractor> deeplinkSupportInteractorProvider;
        private Provider<SbolPayDeeplinkResolver> sbolPayDeeplinkResolverProvider;
        private Provider<PaymentMethodSelector> paymentMethodSelectorProvider;
        private Provider<SbolPayWidget> sbolPayWidgetProvider;
        private Provider<CardViewObject> cardViewObjectProvider;
        private Provider<CardsHolder> cardsHolderProvider;
        private Provider<CardsViewModel> cardsViewModelProvider;
        private Provider<DeviceAuthDelegate> deviceAuthDelegateProvider;
        private Provider<DeviceAuth> deviceAuthProvider;
        private Provider<ScreenAnalytics> screenAnalyticsProvider;
        private Provider<PurchaseInteractor> purchaseInteractorProvider;
        private Provider<PurchasesNetworkClient> purchasesNetworkClientProvider;
        private Provider<ApplicationsNetworkClient> applicationsNetworkClientProvider;
        private Provider<PurchaseActionsHandler> purchaseActionsHandlerProvider;
        private Provider<CommonDependencies> commonDependenciesProvider;
        private Provider<PurchaseModel> purchaseModelProvider;
        private Provider<LauncherFlow> launcherFlowProvider;
        private Provider<CommonViewModel> commonViewModelProvider;
        private Provider<ErrorScreenModel> errorScreenModelProvider;
        private Provider<PaymentViewModel> paymentViewModelProvider;
        private Provider<MobileBPaymentsInteractor> mobileBPaymentsInteractorProvider;
        private Provider<MobileBViewModel> mobileBViewModelProvider;
        private Provider<LauncherCommand> launcherCommandProvider;
        private Provider<PurchaseStatusDomain> purchaseStatusDomainProvider;
        private Provider<PurchaseStatusAction> purchaseStatusActionProvider;
        private Provider<PurchaseStateModel> purchaseStateModelProvider;
        private Provider<SubscriptionsInteractor> subscriptionsInteractorProvider;
        private Provider<LoadingViewModel> loadingViewModelProvider;
        private Provider<WebPaymentViewModel> webPaymentViewModelProvider;
        private Provider<DeeplinkResultViewModel> deeplinkResultViewModelProvider;
        private Provider<PaymentSuccessViewModel> paymentSuccessViewModelProvider;
        private Provider<PaymentErrorViewModel> paymentErrorViewModelProvider;
        private Provider<CardSavingViewModel> cardSavingViewModelProvider;
        private Provider<InvoiceItem> invoiceItemProvider;
        private Provider<InvoiceViewObject> invoiceViewObjectProvider;
        private Provider<BistroWidget> bistroWidgetProvider;
        private Provider<TBankAvailabilityInteractor> tBankAvailabilityInteractorProvider;
        private Provider<TBankWidgetHandlerImpl> tBankWidgetHandlerImplProvider;
        private Provider<MobileWidget> mobileWidgetProvider;
        private Provider<WebPayWidget> webPayWidgetProvider;
        private Provider<CardDomain> cardDomainProvider;
        private Provider<CardViewObjectMapper> cardViewObjectMapperProvider;
        private Provider<CardWidget> cardWidgetProvider;
        private Provider<PaymentWaysWidget> paymentWaysWidgetProvider;
        private Provider<InvoiceViewModel> invoiceViewModelProvider;
        private Provider<ManualUpdateViewModel> manualUpdateViewModelProvider;
        private Provider<MoblieBOtpCodeInteractor> mobileBOtpCodeInteractorProvider;
        private Provider<MobileConfirmViewModel> mobileConfirmViewModelProvider;
        /**
         * Yields the class-to-provider map of the thirteen view models; the view model factory
         * implementation is its only consumer.
         */
        private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelProvidersMapProvider;
        /**
         * Two fields describe the same view model factory: this one at its implementation type,
         * fed by the map, and the next at the ViewModelProviderFactory type that every fragment
         * provider receives.
         */
        private Provider<ViewModelProviderFactoryImpl> viewModelProviderFactoryImplProvider;
        private Provider<ViewModelProviderFactory> viewModelProviderFactoryProvider;
        private Provider<CommonUiConfig> commonUiConfigProvider;
        private Provider<WebViewCertificateVerifier> webViewCertificateVerifierProvider;
        private Provider<WebPaymentFragment> webPaymentFragmentProvider;
        private Provider<PaylibRouter> paylibRouterProvider;
        private Provider<BanksFragment> banksFragmentProvider;
        private Provider<CardsFragment> cardsFragmentProvider;
        private Provider<PaymentFragment> paymentFragmentProvider;
        private Provider<MobileBFragment> mobileBFragmentProvider;
        private Provider<LoadingFragment> loadingFragmentProvider;
        private Provider<DeeplinkResultFragment> deeplinkResultFragmentProvider;
        private Provider<PaymentSuccessFragment> paymentSuccessFragmentProvider;
        private Provider<PaymentErrorFragment> paymentErrorFragmentProvider;
        private Provider<CardSavingFragment> cardSavingFragmentProvider;
        private Provider<InvoiceFragment> invoiceFragmentProvider;
        private Provider<ManualUpdateFragment> manualUpdateFragmentProvider;
        private Provider<MobileConfirmFragment> mobileConfirmFragmentProvider;

        /**
         * appComponent and loggingTools are kept as fields because the accessors below read them
         * directly. The payment, domain and platform tools are only captured by providers inside
         * initialize.
         */
        private RootContainerComponentImpl(AppComponent appComponent, PaylibPaymentTools paylibPaymentTools, PaylibDomainTools paylibDomainTools, PaylibLoggingTools paylibLoggingTools, PaylibPlatformTools paylibPlatformTools) {
            // The self-reference is assigned before initialize runs, so it is already set while
            // the providers are created.
            this.rootContainerComponentImpl = this;
            this.appComponent = appComponent;
            this.loggingTools = paylibLoggingTools;
            // initialize is the constructor's last step, after the two directly read fields are
            // set; once the constructor returns, every provider field and the router delegate are
            // in place.
            initialize(appComponent, paylibPaymentTools, paylibDomainTools, paylibLoggingTools, paylibPlatformTools);
        }

        /**
         * Order matters here. Each factory captures the current value of the fields passed to it,
         * so a field still unassigned at that point would be captured as null. A new binding must
         * therefore be created after everything it takes and before everything that takes it.
         */
        private void initialize(AppComponent appComponent, PaylibPaymentTools paylibPaymentTools, PaylibDomainTools paylibDomainTools, PaylibLoggingTools paylibLoggingTools, PaylibPlatformTools paylibPlatformTools) {
            // DoubleCheck keeps the first instance under a lock, so getRootContainer and the
            // router always see the same RootContainer for the life of this component.
            this.rootContainerProvider = DoubleCheck.provider(RootContainerFactory.create());
            // The host router is taken by PaylibRouterFactory and by no other factory here.
            this.hostRouterProvider = new HostRouterProvider(appComponent);
            // The launcher interactor is taken by the SbolPay deeplink resolver, screen analytics,
            // the purchase interactor, the launcher command, the status domain, the router, the
            // TBank widget handler and the common, loading, deeplink result and invoice view
            // models.
            this.launcherInteractorProvider = new LauncherInteractorProvider(appComponent);
            // The analytics tracker reaches PaymentWays as well as most view models and several
            // widgets; each resolution goes back to the app component.
            this.analyticsTrackerProvider = new AnalyticsTrackerProvider(appComponent);
            // UiConfig is taken by nearly every view model and widget and by CommonUiConfig and
            // InvoiceItem; resolving it calls the app component each time.
            this.uiConfigProvider = new UiConfigProvider(appComponent);
            // The Context has three consumers only: BanksViewModel, the TBank widget handler and
            // MobileConfirmViewModel.
            this.contextProvider = new ContextProvider(paylibPlatformTools);
            // The banks interactor and the SbpInteractor below are each taken only by
            // BanksViewModel, which is not wrapped in a caching provider, so each get() on its
            // field goes back to BanksViewModelFactory.
            this.banksInteractorProvider = new BanksInteractorProvider(paylibDomainTools);
            this.sbpInteractorProvider = new SbpInteractorProvider(appComponent);
            // FinishCodeReceiver goes to every view model in the map except
            // DeeplinkResultViewModel and CardSavingViewModel.
            this.finishCodeReceiverProvider = new FinishCodeReceiverProvider(appComponent);
            // The router depends on providers created below; its delegate is set at the end.
            this.internalPaylibRouterProvider = new DelegateFactory<>();
            // This provider is passed to most factories below; getLoggerFactory reads the same
            // logging tools separately, without going through it.
            this.paylibLoggerFactoryProvider = new PaylibLoggerFactoryProvider(paylibLoggingTools);
            // This and every later factory receives internalPaylibRouterProvider before its
            // delegate exists. So factories created during initialize may only store the provider,
            // never call get() on it.
            this.banksViewModelProvider = BanksViewModelFactory.create(this.analyticsTrackerProvider, this.uiConfigProvider, this.contextProvider, this.banksInteractorProvider, this.sbpInteractorProvider, this.finishCodeReceiverProvider, this.internalPaylibRouterProvider, this.paylibLoggerFactoryProvider);
            // InvoiceHolder and InvoicePaymentInteractor are read from domain tools on each get();
            // neither is cached in this component.
            this.invoiceHolderProvider = new InvoiceHolderProvider(paylibDomainTools);
            // The payment interactor goes to the SbolPay widget, the TBank widget handler and the
            // common, payment and web payment view models.
            this.invoicePaymentInteractorProvider = new InvoicePaymentInteractorProvider(paylibDomainTools);
            // Dispatchers go to the SbolPay, Bistro, TBank, mobile, web pay, card and payment ways
            // widgets, to CommonDependencies, and to the web payment and payment success view
            // models.
            this.coroutineDispatchersProvider = new CoroutineDispatchersProvider(paylibPlatformTools);
            // One PaymentWays per component. The SbolPay, Bistro, TBank, mobile, web pay and card
            // widgets, screen analytics and several view models all receive this same instance.
            this.paymentWaysProvider = DoubleCheck.provider(PaymentWaysFactory.create(this.analyticsTrackerProvider));
            // The deeplink handler goes to the SbolPay deeplink resolver and the TBank widget
            // handler only.
            this.deeplinkHandlerProvider = new DeeplinkHandlerProvider(appComponent);
            // The deeplink factory and the two interactors on the next lines feed the SbolPay
            // deeplink resolver; the deeplink factory and the support interactor also go to the
            // TBank widget handler.
            this.paylibDeeplinkFactoryProvider = new PaylibDeeplinkFactoryProvider(paylibDomainTools);
            this.sbolAvailabilityInteractorProvider = new SbolAvailabilityInteractorProvider(paylibDomainTools);
            this.deeplinkSupportInteractorProvider = new DeeplinkSupportInteractorProvider(paylibDomainTools);
            // SingleCheck keeps the first resolver, so SbolPayWidget and LoadingViewModel share
            // it. It is not locked on first creation.
            this.sbolPayDeeplinkResolverProvider = SingleCheck.provider(SbolPayDeeplinkResolverFactory.create(this.launcherInteractorProvider, this.deeplinkHandlerProvider, this.paylibDeeplinkFactoryProvider, this.sbolAvailabilityInteractorProvider, this.deeplinkSupportInteractorProvider, this.uiConfigProvider, this.paylibLoggerFactoryProvider));
            // PaymentMethodSelector is taken by the SbolPay widget, the TBank widget handler, the
            // card widget and WebPaymentViewModel. The SbolPay widget built next is not cached and
            // reaches two consumers, CardsViewModel and the payment ways widget.
            this.paymentMethodSelectorProvider = new PaymentMethodSelectorProvider(paylibDomainTools);
            // The raw Provider casts drop the generic type so a provider declared for one type can
            // be handed to a factory parameter declared for another. The compiler no longer checks
            // these pairings, so a mismatched pairing only shows up as a ClassCastException when
            // the value is first used.
            this.sbolPayWidgetProvider = SbolPayWidgetFactory.create(this.invoicePaymentInteractorProvider, this.analyticsTrackerProvider, this.coroutineDispatchersProvider, this.invoiceHolderProvider, (Provider) this.paymentWaysProvider, this.sbolPayDeeplinkResolverProvider, this.internalPaylibRouterProvider, this.paymentMethodSelectorProvider);
            // One CardViewObject per component, shared by CardsViewModel and CardWidget.
            this.cardViewObjectProvider = DoubleCheck.provider(CardViewObjectFactory.create());
            // The cards holder is fetched fresh on each get(), so the three consumers see the same
            // object only if domain tools keep returning it.
            this.cardsHolderProvider = new CardsHolderProvider(paylibDomainTools);
            // CardsViewModel and the card widget receive the same cached CardViewObject and the
            // same PaymentWays instance.
            this.cardsViewModelProvider = CardsViewModelFactory.create(this.finishCodeReceiverProvider, this.invoiceHolderProvider, this.internalPaylibRouterProvider, (Provider) this.sbolPayWidgetProvider, this.uiConfigProvider, this.cardViewObjectProvider, this.analyticsTrackerProvider, (Provider) this.paymentWaysProvider, this.cardsHolderProvider);
            // DeviceAuth is the only consumer of this delegate.
            this.deviceAuthDelegateProvider = new DeviceAuthDelegateProvider(appComponent);
            // DeviceAuth is not wrapped in a caching provider and is taken only by
            // PaymentViewModel.
            this.deviceAuthProvider = DeviceAuthFactory.create(this.deviceAuthDelegateProvider, this.paylibLoggerFactoryProvider);
            // Screen analytics is not cached and is taken by the payment, payment success and
            // payment error view models.
            this.screenAnalyticsProvider = ScreenAnalyticsFactory.create(this.launcherInteractorProvider, (Provider) this.paymentWaysProvider);
            // The purchase interactor is read only by the purchase actions handler on the next
            // lines.
            this.purchaseInteractorProvider = PurchaseInteractorFactory.create(this.launcherInteractorProvider);
            // Both network clients are read from payment tools on each get(); neither is cached
            // here.
            this.purchasesNetworkClientProvider = new PurchasesNetworkClientProvider(paylibPaymentTools);
            this.applicationsNetworkClientProvider = new ApplicationsNetworkClientProvider(paylibPaymentTools);
            // PurchaseModel is the only consumer of this handler.
            this.purchaseActionsHandlerProvider = PurchaseActionsFactory.create((Provider) this.purchaseInteractorProvider, this.purchasesNetworkClientProvider, this.applicationsNetworkClientProvider, this.paylibLoggerFactoryProvider);
            // CommonDependencies combines the dispatchers and the logger factory and is taken by
            // both PurchaseModel and PurchaseStateModel.
            this.commonDependenciesProvider = CommonDependenciesFactory.create(this.coroutineDispatchersProvider, this.paylibLoggerFactoryProvider);
            // One PurchaseModel per component. Its actions handler and common dependencies are
            // resolved only when the model is first built.
            this.purchaseModelProvider = DoubleCheck.provider(PurchaseModelFactory.create((Provider) this.purchaseActionsHandlerProvider, this.commonDependenciesProvider));
            // LauncherFlow is taken only by CommonViewModel, which is built next and reaches the
            // payment, web payment and deeplink result view models without being an entry in the
            // view model map itself.
            this.launcherFlowProvider = new LauncherFlowProvider(appComponent);
            // CommonViewModel is not wrapped in DoubleCheck or SingleCheck. Whether view models
            // that take it share one instance depends only on its factory.
            this.commonViewModelProvider = CommonViewModelFactory.create(this.analyticsTrackerProvider, this.uiConfigProvider, (Provider) this.purchaseModelProvider, this.invoicePaymentInteractorProvider, this.launcherInteractorProvider, this.launcherFlowProvider, this.internalPaylibRouterProvider, this.paylibLoggerFactoryProvider);
            // A single ErrorScreenModel is shared by the payment, web payment and deeplink result
            // view models.
            this.errorScreenModelProvider = SingleCheck.provider(ErrorModelFactory.create(this.internalPaylibRouterProvider));
            // PaymentViewModel takes ten providers, among them the cached ErrorScreenModel and the
            // uncached CommonViewModel and screen analytics.
            this.paymentViewModelProvider = PaymentViewModelFactory.create(this.analyticsTrackerProvider, this.deviceAuthProvider, this.invoiceHolderProvider, this.invoicePaymentInteractorProvider, this.finishCodeReceiverProvider, this.internalPaylibRouterProvider, this.uiConfigProvider, (Provider) this.screenAnalyticsProvider, this.commonViewModelProvider, this.errorScreenModelProvider);
            // The MobileB payments interactor is taken only by MobileBViewModel.
            this.mobileBPaymentsInteractorProvider = new MobileBPaymentsInteractorProvider(paylibDomainTools);
            // MobileBViewModel takes only five providers and none of the cached models.
            this.mobileBViewModelProvider = MobileBViewModelFactory.create(this.finishCodeReceiverProvider, this.mobileBPaymentsInteractorProvider, this.internalPaylibRouterProvider, this.analyticsTrackerProvider, this.uiConfigProvider);
            // A single LauncherCommand is shared by the loading and deeplink result view models.
            this.launcherCommandProvider = SingleCheck.provider(LauncherCommandFactory.create(this.invoiceHolderProvider, this.launcherInteractorProvider, this.paylibLoggerFactoryProvider));
            // The status domain is cached, but the status action built from it is not wrapped in a
            // caching provider here. Any action instance therefore reads this one domain.
            this.purchaseStatusDomainProvider = SingleCheck.provider(PurchaseStatusDomainFactory.create(this.launcherInteractorProvider));
            // The status action takes the cached status domain, both network clients and the
            // logger factory; PurchaseStateModel is its only consumer.
            this.purchaseStatusActionProvider = PurchaseStatusActionFactory.create(this.purchaseStatusDomainProvider, this.purchasesNetworkClientProvider, this.applicationsNetworkClientProvider, this.paylibLoggerFactoryProvider);
            // One PurchaseStateModel per component, consumed by LoadingViewModel.
            this.purchaseStateModelProvider = DoubleCheck.provider(PurchaseStateModelFactory.create(this.purchaseStatusActionProvider, this.commonDependenciesProvider));
            // The subscriptions interactor is taken only by LoadingViewModel.
            this.subscriptionsInteractorProvider = new SubscriptionsInteractorProvider(paylibDomainTools);
            // LoadingViewModel takes ten providers; three of them, the launcher command, the
            // purchase state model and the SbolPay deeplink resolver, are cached, so it shares
            // those instances with their other consumers.
            this.loadingViewModelProvider = LoadingViewModelFactory.create(this.invoiceHolderProvider, this.launcherCommandProvider, (Provider) this.purchaseStateModelProvider, this.finishCodeReceiverProvider, this.launcherInteractorProvider, this.internalPaylibRouterProvider, this.uiConfigProvider, this.sbolPayDeeplinkResolverProvider, this.subscriptionsInteractorProvider, this.paylibLoggerFactoryProvider);
            // WebPaymentViewModel shares the ErrorScreenModel with the payment and deeplink result
            // view models and is the only view model given PaymentMethodSelector.
            this.webPaymentViewModelProvider = WebPaymentViewModelFactory.create(this.invoicePaymentInteractorProvider, this.finishCodeReceiverProvider, this.analyticsTrackerProvider, this.internalPaylibRouterProvider, this.commonViewModelProvider, this.errorScreenModelProvider, this.paylibLoggerFactoryProvider, this.coroutineDispatchersProvider, this.paymentMethodSelectorProvider, this.uiConfigProvider);
            // DeeplinkResultViewModel receives the same cached LauncherCommand as LoadingViewModel
            // and is one of two view models in the map without FinishCodeReceiver.
            this.deeplinkResultViewModelProvider = DeeplinkResultViewModelFactory.create(this.analyticsTrackerProvider, this.invoiceHolderProvider, this.internalPaylibRouterProvider, this.launcherInteractorProvider, this.commonViewModelProvider, this.errorScreenModelProvider, this.uiConfigProvider, this.launcherCommandProvider, this.paylibLoggerFactoryProvider);
            // PaymentSuccessViewModel and WebPaymentViewModel are the only view models given
            // coroutine dispatchers directly.
            this.paymentSuccessViewModelProvider = PaymentSuccessViewModelFactory.create(this.analyticsTrackerProvider, this.coroutineDispatchersProvider, this.invoiceHolderProvider, this.finishCodeReceiverProvider, this.internalPaylibRouterProvider, this.uiConfigProvider, (Provider) this.screenAnalyticsProvider);
            // PaymentErrorViewModel takes the same uncached screen analytics provider as the
            // payment and payment success view models.
            this.paymentErrorViewModelProvider = PaymentErrorViewModelFactory.create(this.analyticsTrackerProvider, this.finishCodeReceiverProvider, this.internalPaylibRouterProvider, (Provider) this.screenAnalyticsProvider, this.uiConfigProvider);
            // CardSavingViewModel takes just the router, the analytics tracker and UI config.
            this.cardSavingViewModelProvider = CardSavingViewModelFactory.create(this.internalPaylibRouterProvider, this.analyticsTrackerProvider, this.uiConfigProvider);
            // One InvoiceItem per component, passed to InvoiceViewModel.
            this.invoiceItemProvider = DoubleCheck.provider(InvoiceItemFactory.create(this.uiConfigProvider));
            // InvoiceViewObject is not cached and is taken only by InvoiceViewModel, alongside the
            // cached InvoiceItem.
            this.invoiceViewObjectProvider = InvoiceViewObjectFactory.create(this.uiConfigProvider, (Provider) this.paymentWaysProvider);
            // The Bistro, mobile and web pay widgets take nearly the same providers, invoice
            // holder, router, UI config, PaymentWays and dispatchers, with either the logger
            // factory or the analytics tracker as the last one.
            this.bistroWidgetProvider = BistroWidgetFactory.create(this.invoiceHolderProvider, this.internalPaylibRouterProvider, this.uiConfigProvider, (Provider) this.paymentWaysProvider, this.coroutineDispatchersProvider, this.paylibLoggerFactoryProvider);
            // The TBank availability interactor is taken only by the TBank widget handler.
            this.tBankAvailabilityInteractorProvider = new TBankAvailabilityInteractorProvider(paylibDomainTools);
            // The TBank widget handler takes fourteen providers, more than any other binding in
            // this component, including the deeplink handler, deeplink factory and support
            // interactor it shares with the SbolPay resolver.
            this.tBankWidgetHandlerImplProvider = TBankWidgetHandlerFactory.create(this.invoiceHolderProvider, this.invoicePaymentInteractorProvider, this.internalPaylibRouterProvider, this.uiConfigProvider, (Provider) this.paymentWaysProvider, this.coroutineDispatchersProvider, this.paylibLoggerFactoryProvider, this.deeplinkSupportInteractorProvider, this.tBankAvailabilityInteractorProvider, this.deeplinkHandlerProvider, this.launcherInteractorProvider, this.paylibDeeplinkFactoryProvider, this.contextProvider, this.paymentMethodSelectorProvider);
            this.mobileWidgetProvider = MobileWidgetFactory.create(this.invoiceHolderProvider, this.internalPaylibRouterProvider, this.uiConfigProvider, (Provider) this.paymentWaysProvider, this.coroutineDispatchersProvider, this.paylibLoggerFactoryProvider);
            this.webPayWidgetProvider = WebPayWidgetFactory.create(this.invoiceHolderProvider, this.internalPaylibRouterProvider, this.uiConfigProvider, (Provider) this.paymentWaysProvider, this.coroutineDispatchersProvider, this.analyticsTrackerProvider);
            // CardDomain and the mapper built on it are each kept as one instance per component.
            this.cardDomainProvider = DoubleCheck.provider(CardDomainFactory.create());
            // The mapper is built over the cached CardDomain, and the card widget is its only
            // consumer.
            this.cardViewObjectMapperProvider = DoubleCheck.provider(CardViewObjectMapperFactory.create(this.cardDomainProvider));
            // CardWidget receives the shared CardViewObject and the CardsHolder provider, the same
            // ones CardsViewModel receives.
            this.cardWidgetProvider = CardWidgetFactory.create(this.invoiceHolderProvider, this.paymentMethodSelectorProvider, this.internalPaylibRouterProvider, this.analyticsTrackerProvider, this.coroutineDispatchersProvider, this.cardViewObjectMapperProvider, (Provider) this.paymentWaysProvider, this.cardViewObjectProvider, this.cardsHolderProvider);
            // Each payment way widget is passed as its provider, so the widgets are resolved by
            // the payment ways widget itself and not here.
            this.paymentWaysWidgetProvider = PaymentWaysWidgetFactory.create(this.invoiceHolderProvider, this.analyticsTrackerProvider, this.internalPaylibRouterProvider, this.coroutineDispatchersProvider, (Provider) this.sbolPayWidgetProvider, (Provider) this.bistroWidgetProvider, (Provider) this.tBankWidgetHandlerImplProvider, (Provider) this.mobileWidgetProvider, (Provider) this.webPayWidgetProvider, (Provider) this.cardWidgetProvider, (Provider) this.paymentWaysProvider);
            // InvoiceViewModel takes eleven providers and is the only consumer of the payment ways
            // widget, which takes eleven as well, six of them widget providers.
            this.invoiceViewModelProvider = InvoiceViewModelFactory.create(this.invoiceHolderProvider, this.finishCodeReceiverProvider, this.analyticsTrackerProvider, this.internalPaylibRouterProvider, this.launcherInteractorProvider, this.paylibLoggerFactoryProvider, (Provider) this.invoiceItemProvider, this.invoiceViewObjectProvider, (Provider) this.paymentWaysProvider, (Provider) this.paymentWaysWidgetProvider, this.cardsHolderProvider);
            // ManualUpdateViewModel takes PaymentWays directly, as do the cards and invoice view
            // models.
            this.manualUpdateViewModelProvider = ManualUpdateViewModelFactory.create(this.internalPaylibRouterProvider, this.invoiceHolderProvider, this.uiConfigProvider, this.finishCodeReceiverProvider, (Provider) this.paymentWaysProvider, this.paylibLoggerFactoryProvider);
            // This interactor is taken only by MobileConfirmViewModel.
            this.mobileBOtpCodeInteractorProvider = new MobileBOtpCodeInteractorProvider(paylibDomainTools);
            // The mobile confirm state provider is passed inline rather than kept in a field,
            // because only this view model takes it.
            this.mobileConfirmViewModelProvider = MobileConfirmViewModelFactory.create(this.contextProvider, this.mobileBOtpCodeInteractorProvider, this.finishCodeReceiverProvider, this.internalPaylibRouterProvider, MobileConfirmStateFactory.create(), this.analyticsTrackerProvider, this.uiConfigProvider);
            // The map holds providers, not instances, so a view model is built only when its class
            // is looked up. The 13 is the expected entry count and should follow the number of put
            // calls. A new screen's view model needs its provider created above and its own entry
            // here.
            this.viewModelProvidersMapProvider = MapProviderFactory.builder(13)
                    .put(BanksViewModel.class, this.banksViewModelProvider)
                    .put(CardsViewModel.class, this.cardsViewModelProvider)
                    .put(PaymentViewModel.class, this.paymentViewModelProvider)
                    .put(MobileBViewModel.class, this.mobileBViewModelProvider)
                    .put(LoadingViewModel.class, this.loadingViewModelProvider)
                    .put(WebPaymentViewModel.class, this.webPaymentViewModelProvider)
                    .put(DeeplinkResultViewModel.class, this.deeplinkResultViewModelProvider)
                    .put(PaymentSuccessViewModel.class, this.paymentSuccessViewModelProvider)
                    .put(PaymentErrorViewModel.class, this.paymentErrorViewModelProvider)
                    .put(CardSavingViewModel.class, this.cardSavingViewModelProvider)
                    .put(InvoiceViewModel.class, this.invoiceViewModelProvider)
                    .put(ManualUpdateViewModel.class, this.manualUpdateViewModelProvider)
                    .put(MobileConfirmViewModel.class, this.mobileConfirmViewModelProvider)
                    .build();
            // The map given here has one entry per screen view model; CommonViewModel has no entry
            // and is reached only as a dependency of three of those view models.
            this.viewModelProviderFactoryImplProvider = ViewModelProviderFactoryImplFactory.create(this.viewModelProvidersMapProvider, this.paylibLoggerFactoryProvider);
            // One view model factory is shared by every fragment of this component. SingleCheck
            // caches the first result without locking, so concurrent first lookups from several
            // threads may each build one. DoubleCheck providers lock and always keep a single
            // instance.
            this.viewModelProviderFactoryProvider = SingleCheck.provider((Provider) this.viewModelProviderFactoryImplProvider);
            // CommonUiConfig is built from UiConfig and the logger factory and is given to every
            // fragment provider and to getCommonUiConfig.
            this.commonUiConfigProvider = SingleCheck.provider(CommonUiConfigFactory.create(this.uiConfigProvider, this.paylibLoggerFactoryProvider));
            // The certificate verifier goes only to the web payment fragment built next, which is
            // also one of three fragments given the logger factory.
            this.webViewCertificateVerifierProvider = new WebViewCertificateVerifierProvider(appComponent);
            // The web payment fragment provider is created before the router provider because
            // PaylibRouterFactory takes it as an argument. The other fragment providers only need
            // the view model factory and UI config, so they are created after the delegate is set.
            this.webPaymentFragmentProvider = WebPaymentFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider, this.webViewCertificateVerifierProvider, this.paylibLoggerFactoryProvider);
            // paylibRouterProvider itself is not cached. Only internalPaylibRouterProvider adds
            // the per-component caching, so anything that needs the router should take that
            // provider rather than this one.
            this.paylibRouterProvider = PaylibRouterFactory.create(this.rootContainerProvider, this.hostRouterProvider, this.launcherInteractorProvider, this.webPaymentFragmentProvider, this.paylibLoggerFactoryProvider);
            // Fills the placeholder created above and closes the cycle: the router needs the web
            // payment fragment provider, which needs the view model factory, whose map holds view
            // models that need the router. Until this call runs, get() on
            // internalPaylibRouterProvider has nothing to delegate to, so no step in initialize
            // may resolve it. The DoubleCheck wrapper makes the router one instance per component,
            // shared by every view model, widget and caller of getInternalPaylibRouter.
            DelegateFactory.setDelegate(this.internalPaylibRouterProvider, DoubleCheck.provider((Provider) this.paylibRouterProvider));
            // The twelve fragment providers from here on share the cached view model factory and
            // CommonUiConfig; the deeplink result and invoice fragments also take the logger
            // factory.
            this.banksFragmentProvider = BanksFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.cardsFragmentProvider = CardsFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.paymentFragmentProvider = PaymentFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.mobileBFragmentProvider = MobileBFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.loadingFragmentProvider = LoadingFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.deeplinkResultFragmentProvider = DeeplinkResultFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider, this.paylibLoggerFactoryProvider);
            this.paymentSuccessFragmentProvider = PaymentSuccessFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.paymentErrorFragmentProvider = PaymentErrorFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.cardSavingFragmentProvider = CardSavingFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.invoiceFragmentProvider = InvoiceFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider, this.paylibLoggerFactoryProvider);
            this.manualUpdateFragmentProvider = ManualUpdateFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
            this.mobileConfirmFragmentProvider = MobileConfirmFragmentFactory.create(this.viewModelProviderFactoryProvider, this.commonUiConfigProvider);
        }

        /**
         * A new map is built on each call, keyed by fragment class, and 13 is its expected size.
         * It holds providers, so a fragment is created only when that class is requested. A new
         * screen needs both an entry here and its provider in initialize.
         */
        private Map<Class<? extends Fragment>, Provider<Fragment>> fragmentProvidersMap() {
            // Example: a request for LoadingFragment through this map calls
            // loadingFragmentProvider.get(), which passes the shared view model factory and
            // CommonUiConfig; a later lookup of LoadingViewModel.class in the view model map calls
            // loadingViewModelProvider.get(), which resolves the router through the delegate that
            // initialize has already set.
            return MapBuilder.<Class<? extends Fragment>, Provider<Fragment>>newMapBuilder(13)
                    .put(BanksFragment.class, this.banksFragmentProvider)
                    .put(CardsFragment.class, this.cardsFragmentProvider)
                    .put(PaymentFragment.class, this.paymentFragmentProvider)
                    .put(MobileBFragment.class, this.mobileBFragmentProvider)
                    .put(LoadingFragment.class, this.loadingFragmentProvider)
                    .put(WebPaymentFragment.class, this.webPaymentFragmentProvider)
                    .put(DeeplinkResultFragment.class, this.deeplinkResultFragmentProvider)
                    .put(PaymentSuccessFragment.class, this.paymentSuccessFragmentProvider)
                    .put(PaymentErrorFragment.class, this.paymentErrorFragmentProvider)
                    .put(CardSavingFragment.class, this.cardSavingFragmentProvider)
                    .put(InvoiceFragment.class, this.invoiceFragmentProvider)
                    .put(ManualUpdateFragment.class, this.manualUpdateFragmentProvider)
                    .put(MobileConfirmFragment.class, this.mobileConfirmFragmentProvider)
                    .build();
        }

        /**
         * Returns a new factory over a new map each time. The providers inside are the shared
         * fields, so cached view model factory and UI config instances carry over.
         */
        private PaylibFragmentFactory paylibFragmentFactory() {
            // The freshly built map is the factory's only argument.
            return new PaylibFragmentFactory(fragmentProvidersMap());
        }

        /**
         * Example: the first call passes through the DelegateFactory to the wrapper set in
         * initialize, which asks PaylibRouterFactory for a router built with the cached
         * RootContainer and the other four providers; later calls, and every view model or widget,
         * receive that same router.
         */
        @Override
        public InternalPaylibRouter getInternalPaylibRouter() {
            // Returns the per-component router. This is valid for any outside caller, because the
            // delegate is set before the constructor returns.
            return this.internalPaylibRouterProvider.get();
        }

        /**
         * This reads launcherFlowSource, an app component binding that no provider in initialize
         * wraps, unlike launcherFlow, which LauncherFlowProvider serves to CommonViewModel.
         */
        @Override
        public LauncherFlowSource getLauncherFlowSource() {
            // Reads the app component on every call with no caching. A null result throws instead
            // of being returned.
            return Preconditions.checkNotNullFromComponent(this.appComponent.launcherFlowSource());
        }

        /**
         * Returns the raw UiConfig, while getCommonUiConfig returns the cached CommonUiConfig
         * built from it.
         */
        @Override
        public UiConfig getUiConfig() {
            // Same source as UiConfigProvider, read fresh on each call. Null is rejected.
            return Preconditions.checkNotNullFromComponent(this.appComponent.uiConfig());
        }

        /**
         * Delegates to paylibFragmentFactory, whose only caller is this accessor.
         */
        @Override
        public FragmentFactory getFragmentFactory() {
            // Each call yields a distinct PaylibFragmentFactory.
            return paylibFragmentFactory();
        }

        /**
         * If this is called before any router lookup, it creates the cached container first, and
         * the router later receives that same one.
         */
        @Override
        public RootContainer getRootContainer() {
            // The same cached RootContainer that the router receives.
            return this.rootContainerProvider.get();
        }

        /**
         * CommonUiConfig is built from UiConfig and the logger factory on first access and kept
         * afterwards.
         */
        @Override
        public CommonUiConfig getCommonUiConfig() {
            // The same cached CommonUiConfig that every fragment receives.
            return this.commonUiConfigProvider.get();
        }

        /**
         * Makes the same app component call as HostRouterProvider, directly rather than through
         * that provider.
         */
        @Override
        public PaylibHostRouter getHostRouter() {
            // Unlike the other accessors, this has no null check. Whatever the app component
            // returns, including null, is passed to the caller.
            return this.appComponent.hostRouter();
        }

        /**
         * This is the only read of the loggingTools field kept by the constructor.
         */
        @Override
        public PaylibLoggerFactory getLoggerFactory() {
            // Same logger factory source as PaylibLoggerFactoryProvider, read on each call. Null
            // is rejected.
            return Preconditions.checkNotNullFromComponent(this.loggingTools.getLoggerFactory());
        }

        /**
         * Each nested provider keeps its dependency and reads it again on every get(), caching
         * nothing, so whether instances repeat depends on the source. Most wrap the result in
         * checkNotNullFromComponent, so a null result fails at lookup. This one does not, so
         * PaylibRouterFactory may receive null.
         */
        public static final class HostRouterProvider implements Provider<PaylibHostRouter> {
            /**
             * The app component is kept unchanged and consulted again on each get().
             */
            private final AppComponent appComponent;

            public HostRouterProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public PaylibHostRouter get() {
                return this.appComponent.hostRouter();
            }
        }

        /**
         * Serves launcherInteractor() from the app component; as a shared input to both cached and
         * uncached bindings, a null here fails whichever of them is resolved first.
         */
        public static final class LauncherInteractorProvider implements Provider<LauncherInteractor> {
            private final AppComponent appComponent;

            public LauncherInteractorProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public LauncherInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.appComponent.launcherInteractor());
            }
        }

        /**
         * Serves the analytics tracker; the cached PaymentWays reads it once when first built,
         * while uncached consumers read it on each resolution.
         */
        public static final class AnalyticsTrackerProvider implements Provider<AnalyticsTracker> {
            private final AppComponent appComponent;

            public AnalyticsTrackerProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public AnalyticsTracker get() {
                return Preconditions.checkNotNullFromComponent(this.appComponent.analyticsTracker());
            }
        }

        /**
         * Uses the same app component call as getUiConfig, so the accessor and this provider
         * report the same config whenever the app component returns the same object.
         */
        public static final class UiConfigProvider implements Provider<UiConfig> {
            private final AppComponent appComponent;

            public UiConfigProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public UiConfig get() {
                return Preconditions.checkNotNullFromComponent(this.appComponent.uiConfig());
            }
        }

        /**
         * Serves the Android Context from platform tools to the banks view model, the TBank widget
         * handler and the mobile confirm view model.
         */
        public static final class ContextProvider implements Provider<Context> {
            private final PaylibPlatformTools platformTools;

            public ContextProvider(PaylibPlatformTools platformTools) {
                this.platformTools = platformTools;
            }

            @Override
            public Context get() {
                // The Context is fetched from platform tools on every get(). Null is rejected here
                // rather than passed to the view models that take it.
                return Preconditions.checkNotNullFromComponent(this.platformTools.getContext());
            }
        }

        /**
         * Domain-tools source for BanksViewModel only.
         */
        public static final class BanksInteractorProvider implements Provider<BanksInteractor> {
            private final PaylibDomainTools domainTools;

            public BanksInteractorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public BanksInteractor get() {
                // Read from domain tools on every get(). Null is rejected.
                return Preconditions.checkNotNullFromComponent(this.domainTools.getBanksInteractor());
            }
        }

        /**
         * Serves SbpInteractor from the app component to BanksViewModel only.
         */
        public static final class SbpInteractorProvider implements Provider<SbpInteractor> {
            private final AppComponent appComponent;

            public SbpInteractorProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public SbpInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.appComponent.sbpInteractor());
            }
        }

        /**
         * Serves FinishCodeReceiver from the app component to eleven of the thirteen mapped view
         * models.
         */
        public static final class FinishCodeReceiverProvider implements Provider<FinishCodeReceiver> {
            private final AppComponent appComponent;

            public FinishCodeReceiverProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public FinishCodeReceiver get() {
                return Preconditions.checkNotNullFromComponent(this.appComponent.finishCodeReceiver());
            }
        }

        /**
         * getLoggerFactory makes the same call on the component's own loggingTools field, which
         * holds the same object passed here.
         */
        public static final class PaylibLoggerFactoryProvider implements Provider<PaylibLoggerFactory> {
            private final PaylibLoggingTools loggingTools;

            public PaylibLoggerFactoryProvider(PaylibLoggingTools loggingTools) {
                this.loggingTools = loggingTools;
            }

            @Override
            public PaylibLoggerFactory get() {
                return Preconditions.checkNotNullFromComponent(this.loggingTools.getLoggerFactory());
            }
        }

        /**
         * Domain-tools source for the invoice holder, taken by most view models and widgets.
         */
        public static final class InvoiceHolderProvider implements Provider<InvoiceHolder> {
            private final PaylibDomainTools domainTools;

            public InvoiceHolderProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public InvoiceHolder get() {
                // InvoiceHolder is read from domain tools on every get(). Most screens and widgets
                // in this component take it, so they share whatever instance domain tools return.
                return Preconditions.checkNotNullFromComponent(this.domainTools.getInvoiceHolder());
            }
        }

        /**
         * Domain-tools source for the invoice payment interactor, read fresh on each get().
         */
        public static final class InvoicePaymentInteractorProvider implements Provider<InvoicePaymentInteractor> {
            private final PaylibDomainTools domainTools;

            public InvoicePaymentInteractorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public InvoicePaymentInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getInvoicePaymentInteractor());
            }
        }

        /**
         * Serves coroutine dispatchers from platform tools to the widgets, CommonDependencies and
         * two view models.
         */
        public static final class CoroutineDispatchersProvider implements Provider<CoroutineDispatchers> {
            private final PaylibPlatformTools platformTools;

            public CoroutineDispatchersProvider(PaylibPlatformTools platformTools) {
                this.platformTools = platformTools;
            }

            @Override
            public CoroutineDispatchers get() {
                // Dispatchers are read on every get(). Null is rejected.
                return Preconditions.checkNotNullFromComponent(this.platformTools.getCoroutineDispatchers());
            }
        }

        /**
         * Serves the app component's deeplink handler to the SbolPay resolver and the TBank widget
         * handler.
         */
        public static final class DeeplinkHandlerProvider implements Provider<DeeplinkHandler> {
            private final AppComponent appComponent;

            public DeeplinkHandlerProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public DeeplinkHandler get() {
                return Preconditions.checkNotNullFromComponent(this.appComponent.deeplinkHandler());
            }
        }

        /**
         * Domain-tools source for the deeplink factory used by the same two consumers as the
         * deeplink handler.
         */
        public static final class PaylibDeeplinkFactoryProvider implements Provider<PaylibDeeplinkFactory> {
            private final PaylibDomainTools domainTools;

            public PaylibDeeplinkFactoryProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public PaylibDeeplinkFactory get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getPaylibDeeplinkFactory());
            }
        }

        /**
         * Reads getSbolAccesabilityInteractor from domain tools; the SbolPay deeplink resolver is
         * its only consumer.
         */
        public static final class SbolAvailabilityInteractorProvider implements Provider<SbolAvailabilityInteractor> {
            private final PaylibDomainTools domainTools;

            public SbolAvailabilityInteractorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public SbolAvailabilityInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getSbolAccesabilityInteractor());
            }
        }

        /**
         * Domain-tools source for the deeplink support interactor shared by the SbolPay resolver
         * and the TBank widget handler.
         */
        public static final class DeeplinkSupportInteractorProvider implements Provider<DeeplinkSupportInteractor> {
            private final PaylibDomainTools domainTools;

            public DeeplinkSupportInteractorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public DeeplinkSupportInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getDeeplinkSupportInteractor());
            }
        }

        /**
         * Domain-tools source for the payment method selector, read fresh on each get().
         */
        public static final class PaymentMethodSelectorProvider implements Provider<PaymentMethodSelector> {
            private final PaylibDomainTools domainTools;

            public PaymentMethodSelectorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public PaymentMethodSelector get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getPaymentMethodSelector());
            }
        }

        /**
         * Domain-tools source for the cards holder.
         */
        public static final class CardsHolderProvider implements Provider<CardsHolder> {
            private final PaylibDomainTools domainTools;

            public CardsHolderProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public CardsHolder get() {
                // CardsHolder is read on every get(). The cards and invoice view models and the
                // card widget receive whatever domain tools return.
                return Preconditions.checkNotNullFromComponent(this.domainTools.getCardsHolder());
            }
        }

        /**
         * Serves the app component's device auth delegate, used only to build DeviceAuth.
         */
        public static final class DeviceAuthDelegateProvider implements Provider<DeviceAuthDelegate> {
            private final AppComponent appComponent;

            public DeviceAuthDelegateProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public DeviceAuthDelegate get() {
                // No null check here, unlike most providers in this class. DeviceAuth is built
                // with whatever the app component returns, including null.
                return this.appComponent.deviceAuthDelegate();
            }
        }

        /**
         * Payment-tools source for the purchases network client.
         */
        public static final class PurchasesNetworkClientProvider implements Provider<PurchasesNetworkClient> {
            private final PaylibPaymentTools paymentTools;

            public PurchasesNetworkClientProvider(PaylibPaymentTools paymentTools) {
                this.paymentTools = paymentTools;
            }

            @Override
            public PurchasesNetworkClient get() {
                // Both network clients come from payment tools on every get(). The purchase
                // actions and purchase status action take them.
                return Preconditions.checkNotNullFromComponent(this.paymentTools.getPurchasesNetworkClient());
            }
        }

        /**
         * Payment-tools source for the applications network client, paired with the purchases
         * client in both of its consumers.
         */
        public static final class ApplicationsNetworkClientProvider implements Provider<ApplicationsNetworkClient> {
            private final PaylibPaymentTools paymentTools;

            public ApplicationsNetworkClientProvider(PaylibPaymentTools paymentTools) {
                this.paymentTools = paymentTools;
            }

            @Override
            public ApplicationsNetworkClient get() {
                return Preconditions.checkNotNullFromComponent(this.paymentTools.getApplicationNetworkClient());
            }
        }

        /**
         * Serves the app component's launcher flow to CommonViewModel only.
         */
        public static final class LauncherFlowProvider implements Provider<LauncherFlow> {
            private final AppComponent appComponent;

            public LauncherFlowProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public LauncherFlow get() {
                return Preconditions.checkNotNullFromComponent(this.appComponent.launcherFlow());
            }
        }

        /**
         * Domain-tools source for the MobileB payments interactor.
         */
        public static final class MobileBPaymentsInteractorProvider implements Provider<MobileBPaymentsInteractor> {
            private final PaylibDomainTools domainTools;

            public MobileBPaymentsInteractorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public MobileBPaymentsInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getMoblieBPaymentsInteractor());
            }
        }

        /**
         * Domain-tools source for the subscriptions interactor used by LoadingViewModel.
         */
        public static final class SubscriptionsInteractorProvider implements Provider<SubscriptionsInteractor> {
            private final PaylibDomainTools domainTools;

            public SubscriptionsInteractorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public SubscriptionsInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getSubscriptionsInteractor());
            }
        }

        /**
         * Domain-tools source for the TBank availability interactor.
         */
        public static final class TBankAvailabilityInteractorProvider implements Provider<TBankAvailabilityInteractor> {
            private final PaylibDomainTools domainTools;

            public TBankAvailabilityInteractorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public TBankAvailabilityInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getTBankAvailabilityInteractor());
            }
        }

        /**
         * Reads getMoblieBOtpCodeInteractor from domain tools; MobileConfirmViewModel is its only
         * consumer.
         */
        public static final class MobileBOtpCodeInteractorProvider implements Provider<MoblieBOtpCodeInteractor> {
            private final PaylibDomainTools domainTools;

            public MobileBOtpCodeInteractorProvider(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public MoblieBOtpCodeInteractor get() {
                return Preconditions.checkNotNullFromComponent(this.domainTools.getMoblieBOtpCodeInteractor());
            }
        }

        /**
         * Serves the app component's certificate verifier to the web payment fragment.
         */
        public static final class WebViewCertificateVerifierProvider implements Provider<WebViewCertificateVerifier> {
            private final AppComponent appComponent;

            public WebViewCertificateVerifierProvider(AppComponent appComponent) {
                this.appComponent = appComponent;
            }

            @Override
            public WebViewCertificateVerifier get() {
                // The verifier is read on every get() and passed only to the web payment fragment.
                // Null is rejected.
                return Preconditions.checkNotNullFromComponent(this.appComponent.webViewCertificateVerifier());
            }
        }
    }
}
