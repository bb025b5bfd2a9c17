/*
 * Defines the fixed set of event names the app logs, and each constant carries in action the
 * snake_case string that is actually logged. Constants are grouped by area: lifecycle, ads,
 * billing, products, data flow, Firebase and Google Play sign-in. AppStateLogger sends the
 * lifecycle group. Renaming a constant changes only the code, while changing its string changes
 * the logged value.
 */
package com.dordalix.match3garden.log

/**
 * action is the exact string handed on for logging, and no two constants share one, so each logged
 * string maps back to a single constant.
 */
enum class LogActions(val action: String) {
    // App State Logs
    OnCreate("on_create"),
    OnStart("on_start"),
    OnResume("on_resume"),
    OnPause("on_pause"),
    OnStop("on_stop"),
    OnDestroy("on_destroy"),

    //Ads Logs
    LoadRewardedAdError("load_rewarded_ad_error"),
    LoadRewardedAdStart("load_rewarded_ad_start"),
    LoadRewardedAdFail("load_rewarded_ad_fail"),
    LoadRewardedAdComplete("load_rewarded_ad_complete"),

    ShowRewardedAdStart("show_rewarded_ad_start"),
    ShowRewardedAdComplete("show_rewarded_ad_complete"),
    ShowRewardedAdError("show_rewarded_ad_error"),

    LoadInterstitialAdError("load_interstitial_ad_error"),
    LoadInterstitialAdStart("load_interstitial_ad_start"),
    LoadInterstitialAdFail("load_interstitial_ad_fail"),
    LoadInterstitialAdComplete("load_interstitial_ad_complete"),

    ShowInterstitialAdStart("show_interstitial_ad_start"),
    /**
     * The constant name leaves out "Ad", but its string is show_interstitial_ad_complete, in line
     * with the other interstitial show events.
     */
    ShowInterstitialComplete("show_interstitial_ad_complete"),
    ShowInterstitialAdError("show_interstitial_ad_error"),

    //Billing Api
    BillingApiInitialize("billing_api_initialize"),
    BillingApiInitializeFailed("billing_api_initialize_failed"),

    PurchasesUpdatedListenerSuccess("purchases_updated_listener_success"),
    PurchasesUpdatedListenerFail("purchases_updated_listener_fail"),

    GetCatalogReturnedEmpty("get_catalog_returned_empty"),
    GetCatalogReturnedSkus("get_catalog_returned_skus"),

    GetPurchasesDetailsSuccess("get_purchases_details_success"),
    GetPurchasesDetailsError("get_purchases_details_error"),

    PurchaseBillingFlowStarted("purchase_billing_flow_started"),
    PurchaseBillingFlowFailed("purchase_billing_flow_failed"),

    BillingApiParseSkuDetails("billing_api_parse_sku_details"),

    ConsumePurchaseError("consume_purchase_error"),
    ConsumePurchaseFailed("consume_purchase_failed"),
    ConsumePurchaseSentForValidation("consume_purchase_sent_for_validation"),

    // Products
    LoadProductsNotReady("load_products_not_ready"),
    LoadProductsSuccess("load_products_success"),
    LoadProductsFailed("load_products_failed"),

    // Data flow
    SaveDataInMemoryJsonObject("save_data_in_memory_json_object"),

    FlushDataToFile("flush_data_to_file"),

    FlushDataToFirestore("flush_data_to_firestore"),
    FlushDataToFirestoreSuccess("flush_data_to_firestore_success"),
    FlushDataToFirestoreCanceled("flush_data_to_firestore_canceled"),
    FlushDataToFirestoreFail("flush_data_to_firestore_fail"),
    /**
     * Firestore flush failures are split by cause (timeout, offline, not signed in), and each
     * cause has its own string besides the general fail value.
     */
    FlushDataToFirestoreFailOnTimeOUT("flush_data_to_firestore_fail_on_time_out"),
    FlushDataToFirestoreFailUserOffline("flush_data_to_firestore_fail_user_offline"),
    FlushDataToFirestoreFailUserNotSignedIn("flush_data_to_firestore_fail_user_not_signed_in"),

    FetchDataFromFile("fetch_data_from_file"),

    /**
     * This string uses "fetchData" in camel case, unlike the underscore pattern of its neighbours,
     * so a consumer matching on it must use this exact spelling.
     */
    FetchDataFromFirestoreFailedOffline("fetchData_from_firestore_failed_offline"),
    FetchDataFromFirestoreStart("fetch_data_from_firestore_start"),
    FetchDataFromFirestoreSuccess("fetch_data_from_firestore_success"),
    FetchDataFromFirestoreCanceled("fetch_data_from_firestore_canceled"),
    FetchDataFromFirestoreFailed("fetch_data_from_firestore_failed"),
    FetchDataFromFirestoreErrorConvertingDataToJson("fetch_data_from_firestore_error_converting_data_to_json"),
    FetchDataFromFirestoreFailedNotSignedIn("fetch_data_from_firestore_failed_not_signed_in"),
    /**
     * The string keeps a capital F in "Firestore", so a case-sensitive match must use it as
     * written.
     */
    FetchDataFromFirestoreReturnedNullObject("fetch_data_from_Firestore_returned_null_object"),

    FlushCalledWhenNoMutatedDataToFlush("flush_called_when_no_mutated_data_to_flush"),

    //Firebase
    SignIntoFirebaseFirstLogin("sign_into_firebase_first_login"),
    SignIntoFirebaseReturningUser("sign_into_firebase_returning_user"),
    SignOutOfFirebase("sign_out_of_firebase"),
    SignIntoFirebaseFail("sign_into_firebase_fail"),

    // Sign into with Google Play
    GooglePlayStartSignIn("google_play_start_sign_in"),
    GooglePlaySignOutSuccess("google_play_sign_out_success"),
    GooglePlaySignOutFailed("google_play_sign_out_failed"),
    GoogleSignInSilentlyStart("google_sign_in_silently_start"),
    GoogleSignInSilentlyReturningPlayer("google_sign_in_silently_returning_player"),
    GoogleSignInSilentlySuccess("google_sign_in_silently_success"),
    GoogleSignInSilentlyFailed("google_sign_in_silently_failed"),
    GoogleSignInWithIntentSuccess("google_sign_in_with_intent_success"),
    GoogleSignInWithIntentError("google_sign_in_with_intent_error"),
    GoogleSignInWithIntentFailed("google_sign_in_with_intent_failed"),

    GetGooglePlayName("get_google_play_name"),
    /**
     * The trailing comma after the last constant is valid Kotlin, so new constants can be added
     * below without editing this line.
     */
    SetGooglePlayName("set_google_play_name"),

}
