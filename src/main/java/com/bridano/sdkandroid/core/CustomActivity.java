package com.bridano.sdkandroid.core;

import java.io.Serializable;

/**
 * A custom activity a campaign offers as a presentation option.
 */
public class CustomActivity implements Serializable
{
}
