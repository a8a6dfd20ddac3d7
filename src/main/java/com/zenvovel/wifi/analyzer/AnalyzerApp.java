package com.zenvovel.wifi.analyzer;

/**
 * The application object under the name that the views and the settings screens cast to.
 */
public class AnalyzerApp extends WifiAnalyzerApp {
}
