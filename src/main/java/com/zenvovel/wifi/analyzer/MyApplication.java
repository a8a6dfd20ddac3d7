/*
 * Subclass of AnalyzerApp that adds nothing, so all its behavior comes from AnalyzerApp.
 */
package com.zenvovel.wifi.analyzer;

public class MyApplication extends AnalyzerApp {

}
