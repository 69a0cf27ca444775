/*
 * Follows one or more objects of a given type through the "profile"/"insertFollow" call. The
 * constructor joins the items' ids into one comma-separated string, which getParams sends as
 * object_id along with the type.
 */
package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;
import com.elvovel.model.ModelItem;

import java.util.ArrayList;
import java.util.Map;

/**
 * Insert a follow to a 'type' from a user
 */

public class InsertFollow extends TokenMethod {

  String type;
  /**
   * This stays empty when the list has no items, so an empty object_id is sent.
   */
  String objectsIds = new String();

  public InsertFollow(OnMethodResponseListener onMethodResponseListener, String token, String type, ArrayList<?> objects) {
    super(onMethodResponseListener, token, false);

    // A null list fails construction with IllegalArgumentException, so the later null check always
    // passes.
    if (objects == null) {
      throw new IllegalArgumentException();
    }

    this.type = type;

    // Add the ids separed by comma
    if ( (objects != null) && (objects.size() > 0) )
    {
      ModelItem item;

      for (Object o: objects)
      {
        // Every element must be a ModelItem, or the cast throws ClassCastException during
        // construction.
        item = (ModelItem)o;
        objectsIds = objectsIds.concat(item.item_id).concat(",");
      }

      // This removes the trailing comma; for example, ids 4 and 9 build "4,9," and end as "4,9".
      objectsIds = objectsIds.substring(0, objectsIds.length() - 1);
    }
  }

  @Override
  public String getMethod() {
    return "profile";
  }

  @Override
  public String getSubMethod() {
    return "insertFollow";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();

    params.put("type", type);
    params.put("object_id", objectsIds);

    return params;
  }
}
