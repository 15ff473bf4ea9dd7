/*
 * Unity player activity whose code matches UnityPlayerActivity line for line. It forwards
 * lifecycle, permission and activity-result callbacks to the Bluetooth LE and utility helpers
 * after calling the base class. It also guards client and server calls with IsRunning(), so both
 * entry points behave the same.
 */
package com.elbetor.meccano.mca;

import android.content.Intent;
import android.os.Bundle;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClient;
import com.obsazo.Bluetooth.LowEnergy.Server.BKBluetoothLEServer;
import com.obsazo.Utils.MiscUtils;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;

import net.gree.unitywebview.CUnityPlayerActivity;

public class UnityPlayerNativeActivity extends CUnityPlayerActivity
{

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Hands the inherited mUnityPlayer to ViewUtils only after super.onCreate has run.
    ViewUtils.SetViews(mUnityPlayer);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The video player is paused and resumed together with the activity.
    VideoPlayerInterface.OnPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    VideoPlayerInterface.OnResume();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Only a side that reports IsRunning() has its state delegate unregistered.
    if (BKBluetoothLEClient.IsRunning()) BKBluetoothLEClient.getInstance().UnregisterStateDelegate();
    if (BKBluetoothLEServer.IsRunning()) BKBluetoothLEServer.getInstance().UnregisterStateDelegate();
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] recPermissions, int[] recGrantResults)
  {
    super.onRequestPermissionsResult(requestCode, recPermissions, recGrantResults);

    BKBluetoothLEUtils.DidReceivePermissionResult(this, requestCode, recPermissions, recGrantResults);
    // Both handlers see every permission result regardless of requestCode.
    MiscUtils.DidReceivePermissionResult(this, requestCode, recPermissions, recGrantResults);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    if (BKBluetoothLEClient.IsRunning()) BKBluetoothLEClient.getInstance().onActivityResult(requestCode, resultCode, data);
    // Results are delivered only to endpoints that are running, and each filters by requestCode.
    if (BKBluetoothLEServer.IsRunning()) BKBluetoothLEServer.getInstance().onActivityResult(requestCode, resultCode, data);
  }
}
