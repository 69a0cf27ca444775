package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Unfollows an item of the given type; neither type nor object_id is checked for null.
 */
public class RemoveFollow extends TokenMethod {

    /**
     * Package-private fields, so classes in the same package can change them before the request is
     * built.
     */
    String type;
    String object_id;

    /**
     * Dejar de seguir un elemento.
     *
     * @param miCallback Interfaz donde se recibirá la respuesta.
     * @param token      Token de sesión del usuario.
     * @param type       Tipo del elemento.
     * @param object_id  Identificador del elemento que dejar de seguir.
     */
    public RemoveFollow(Method.OnMethodResponseListener miCallback, String token,
                         String type, String object_id) {
        super(miCallback, token, false);
        this.type=type;
        this.object_id=object_id;
    }

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        return "removeFollow";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Map<String, String> getParams() {
        // Both keys are always put, even when their values are null.
        Map<String, String> params = super.getParams();

        params.put("type", type);
        params.put("object_id", object_id);

        return params;
    }
}
