/*
 * Declares the server endpoints as a Retrofit interface; PARESTClient.getService() turns it into a
 * working service that sends these relative paths against its base address.
 */
package com.mibelia.tvimc.VVS;

import com.google.gson.JsonObject;
import com.mibelia.tvimc.VVS.VVNetwork.TypedImage;
import com.mibelia.tvimc.VVS.VVNetwork.TypedVideo;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedString;

/**
 * Methods that return a value are synchronous and run on the calling thread, so they must be
 * called off the main thread; methods taking a Callback return void and deliver their result
 * asynchronously. Multipart uploads send the user id and the file as the user_id and userfile
 * parts. The video upload puts lat and lon in the query string, and the favourite recipe calls put
 * both ids into the path of a GET.
 */
public interface VVSNetworkInterface {

    /**
     * Subir Foto para compartir
     */
    @Multipart
    @POST("/masterchef_portugal/api/v/14/social/SubirFoto")
    Response syncUploadSharePhoto(@Part("user_id") TypedString user_id,
    		@Part("userfile") TypedImage image);

    /**
     * Subir Foto Reto
     */
    @Multipart
    @POST("/masterchef_portugal/api/v/14/social/RetoSubirFoto")
    String syncUploadRetoPhoto(@Part("user_id") TypedString user_id,
                                    @Part("userfile") TypedImage image
    );

    /**
     * Subir Video Reto
     */
    @Multipart
    @POST("/masterchef_portugal/api/v/14/media/video_iphone.php")
    String syncUploadRetoVideo(@Query(value = "lat") double lat, @Query(value = "lon") double lon,
                               @Part("userfile") TypedVideo video
    );

    /**
     * Subir Foto del perfil
     */
    @Multipart
    @POST("/masterchef_portugal/api/v/14/user/options/Photo")
    JsonObject syncUploadProfilePhoto(@Part("user_id") TypedString user_id,
                                      @Part("userfile") TypedImage image
    );

    /**
     * Listado de banner
     */
    @GET("/masterchef_portugal/vendor/List/banners")
    void getBannersReceipes(Callback<JsonObject> callback);

    /**
     * Guardar Receta como fav
     */
    @GET("/masterchef_portugal/vendor/Put/Receta/{recetaId}/{userId}")
    void putRecetaFavorita(@Path("recetaId") String recetaId, @Path("userId") String userId, Callback<JsonObject> callback);

    /**
     * Borrar Receta como fav
     */
    @GET("/masterchef_portugal/vendor/Del/Receta/{recetaId}/{userId}")
    void deleteRecetaFavorita(@Path("recetaId") String recetaId, @Path("userId") String userId, Callback<JsonObject> callback);
}
