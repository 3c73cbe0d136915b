/*
 * Abstract presenter base that adds no behavior of its own and only passes a fragment or a context
 * up to ChannelPresenter's matching constructor.
 */
package com.privivia.channel.activity2;

import android.content.Context;

import com.privivia.channel.base.BaseFragment;

public abstract class BaseTaskController extends ChannelPresenter
{

    public BaseTaskController(BaseFragment fragment)
    {
        super(fragment);
    }

    public BaseTaskController(Context context)
    {
        super(context);
    }

}
