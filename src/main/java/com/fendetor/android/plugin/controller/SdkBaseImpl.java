package com.fendetor.android.plugin.controller;

/**
 * Default concrete implementation of {@link SdkBase}.
 */
public class SdkBaseImpl extends SdkBase {
}
