package vn.evnovel.authentication.wxapi

/**
 * The example app's WeChat callback activity, where WeChat sends its answers.
 */
class WXEntryActivity : HandlingEventActivity()
