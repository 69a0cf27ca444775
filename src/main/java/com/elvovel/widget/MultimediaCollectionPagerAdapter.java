/*
 * Base pager that builds one page per item of a JSON array, showing that item's image with a
 * progress bar. Depending on the subclass's answers, the image is either zoomable or clickable
 * with a play button. Subclasses supply the per-position URL, title, counts and the scrollable and
 * clickable flags. instantiateItem reads these while building the page and again when the image
 * arrives. Taps on the image, on the play button, or a single tap on the zoomable view all reach
 * one OnItemClickListener with the page position taken from the view's tag.
 */
package com.elvovel.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jakewharton.android.viewpagerindicator.TitleProvider;
import com.elvovel.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import es.projectfarm.android.widget.TouchImageView;

import org.json.JSONArray;

public abstract class MultimediaCollectionPagerAdapter extends PagerAdapter implements TitleProvider
{
  public interface OnItemClickListener
  {
    void onItemClick(int position);
  }

  protected Context context;
  protected LayoutInflater inflater;
  /**
   * Never null, because setCollection swaps a null argument for an empty array, so getCount and
   * the subclasses' lookups need no null check.
   */
  private JSONArray collection = new JSONArray();
  private OnItemClickListener onItemClickListener;

  private View.OnClickListener onClickListenerProxy = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if (onItemClickListener != null)
      {
        // The tag is the page's ViewHolder, set in instantiateItem on both the image and the play
        // button, so its position is the page's index.
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        onItemClickListener.onItemClick(viewHolder.position);
      }
    }
  };

  private TouchImageView.OnSingleTapListener onSingleTapListener = new TouchImageView.OnSingleTapListener()
  {
    @Override
    public void onSingleTap(TouchImageView touchImageView)
    {
      if (touchImageView != null && onItemClickListener != null)
      {
        ViewHolder viewHolder = (ViewHolder) touchImageView.getTag();
        onItemClickListener.onItemClick(viewHolder.position);
      }
    }
  };

  public JSONArray getCollection()
  {
    return collection;
  }

  public void setCollection(JSONArray collection)
  {
    if (collection == null)
    {
      this.collection = new JSONArray();
    }
    else
    {
      this.collection = collection;
    }
  }

  public void setOnItemClickListener(OnItemClickListener onItemClickListener)
  {
    this.onItemClickListener = onItemClickListener;
  }

  @Override
  public int getCount()
  {
    return collection.length();
  }

  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    // Pages are keyed by their own root view, which instantiateItem returns.
    return (view == object);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    container.removeView((View) object);
  }

  /**
   * Every page is rebuilt on notifyDataSetChanged, since the items may have moved (a deletion).
   */
  @Override
  public int getItemPosition(Object object)
  {
    return POSITION_NONE;
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    return getTitle(position);
  }

  @Override
  public Object instantiateItem(View container, final int position)
  {
    View view;
    Context context = container.getContext();

    // The inflater is rebuilt only when the container's context differs from the last one seen.
    if (this.context != context)
    {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
    }

    final ViewHolder viewHolder = new ViewHolder();
    viewHolder.position = position;
    viewHolder.scrollable = isScrollable(position);

    // The image view in the scrollable layout is cast to TouchImageView below, so that layout must
    // hold one under R.id.image.
    if (viewHolder.scrollable)
    {
      view = inflater.inflate(R.layout.multimedia_detail_scrollable_item, null);
    }
    else
    {
      view = inflater.inflate(R.layout.multimedia_detail_item, null);
    }

    viewHolder.imageView = (ImageView) view.findViewById(R.id.image);

    if (isClickable(position))
    {
      viewHolder.imageView.setTag(viewHolder);
      viewHolder.imageView.setOnClickListener(onClickListenerProxy);
      // The play button is looked up only for clickable pages; elsewhere it stays null, which
      // onSuccess checks before showing it.
      viewHolder.playImageButton = (ImageButton) view.findViewById(R.id.play);
      viewHolder.playImageButton.setTag(viewHolder);
      viewHolder.playImageButton.setOnClickListener(onClickListenerProxy);
    }

    if (isScrollable(position))
    {
      viewHolder.imageView.setTag(viewHolder);
      TouchImageView touchImageView = (TouchImageView) viewHolder.imageView;
      touchImageView.setOnSingleTapListener(onSingleTapListener);
    }

    viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
    view.setTag(viewHolder);

    String url = getImageURL(position);

    // With no usable URL no load starts, so neither callback runs and the progress bar stays as
    // the layout sets it.
    if (url != null && !url.equalsIgnoreCase("") && !url.equalsIgnoreCase("null"))
    {
      Picasso.with(context).load(url).error(R.drawable.empty).into(viewHolder.imageView, new Callback()
      {
        @Override
        public void onSuccess()
        {
          if (viewHolder.scrollable)
          {
            TouchImageView touchImageView = (TouchImageView) viewHolder.imageView;
            // Picasso has already set the drawable; its bitmap is passed again through
            // setImageBitmapReset so the zoomable view is reset for the new picture.
            touchImageView.setImageBitmapReset(((BitmapDrawable) viewHolder.imageView.getDrawable()).getBitmap(), true);
          }
          if (isClickable(position) && viewHolder.playImageButton != null)
          {
            // The play button is shown only once the thumbnail has loaded.
            viewHolder.playImageButton.setVisibility(View.VISIBLE);
          }
          viewHolder.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError()
        {
          viewHolder.progressBar.setVisibility(View.GONE);
        }
      });
    }

    ((ViewGroup) container).addView(view);

    return view;
  }

  public abstract String getImageURL(int position);

  public abstract int getVotesCount(int position);

  public abstract int getCommentsCount(int position);

  public abstract boolean isScrollable(int currentPosition);

  public abstract boolean isClickable(int currentPosition);

  private class ViewHolder
  {
    int position;
    ImageView imageView;
    ProgressBar progressBar;
    ImageButton playImageButton;
    boolean scrollable = false;
  }
}
