package com.valronor.elseviercp.ui.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valronor.elseviercp.application.ElsevierApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base Activity class for {@link AppCompatActivity activities} to
 * inherit from. Used for shared functionality between each of the
 * sub classed activities.
 */
public abstract class BaseActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ElsevierApplication.onActivityCreate();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ElsevierApplication.activityStarted(this);

		// Events are received only between onStart and onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ElsevierApplication.activityStopped(this);

		// EventBus throws if an object is registered twice, so every onStart must be matched by
		// this unregister.
		EventBus.getDefault().unregister(this);
	}

	// Annotated so that register finds a subscriber method in every subclass.
	@Subscribe
	public void onEvent(Object event)
	{
		
	}
}
