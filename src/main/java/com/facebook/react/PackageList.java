package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The list React Native's autolinking generates in an app build: the packages of the React Native
 * libraries the app links. This app links none beside React Native's own main package. The list is
 * mutable, since MainApplication adds its own packages to it.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
