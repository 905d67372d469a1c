/*
 * Shows a grid of video captures built from Amigo objects, each with a user image, a video
 * thumbnail, a name, a date and a comment. The constructor builds display options and a
 * configuration for the app-wide Universal Image Loader singleton and initialises it. getView then
 * loads both images through that loader. Tapping the thumbnail starts an ACTION_VIEW intent on the
 * item's video URL, with a MIME type derived from the URL's extension.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class GridCapturasTVE extends ArrayAdapter<Amigo> {
    private final Activity context;
    private LayoutInflater inflater;
    private ArrayList<Amigo> badges;
    private final DisplayImageOptions defaultOptions;

    public GridCapturasTVE(Activity context, ArrayList<Amigo> mensajes2) {
    	super(context, R.layout.lista_badges,mensajes2);
        this.context = context;
        badges =mensajes2;

        inflater = context.getLayoutInflater();

        // Cached image files go to a folder under the app's own cache directory, which the disc
        // cache below writes into.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(),"/MasterChef/.nomedia/");

        // Images are kept in memory and on disc, and the stub drawable is shown while a download
        // is pending.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.placeholder_retos_desact)
                .build();


        // Sets ten loader threads and caps images decoded for the memory cache at 480 by 800. The
        // memory cache is weakly referenced, so the garbage collector can clear it, and the disc
        // cache has no size limit.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPoolSize(10)
                .memoryCacheExtraOptions(480, 800)
                .memoryCache(new WeakMemoryCache())
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // The loader keeps its first configuration. A later init call on an ImageLoader that is
        // already initialised is ignored with a warning, so building a second adapter does not
        // change these settings.
        ImageLoader.getInstance().init(config);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

       ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.capturas_grid_detalle, null);

            holder.imageUser = (ImageView) convertView.findViewById(R.id.img);
            holder.imageVideo = (ImageView) convertView.findViewById(R.id.img_video);
            holder.nombre = (TextView) convertView.findViewById(R.id.nombre);
            holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
            holder.comentario = (TextView) convertView.findViewById(R.id.comentario);

            convertView.setTag(holder);
        }else{

            holder = (ViewHolder) convertView.getTag();
        }

        // getId is passed as the image URI for the user picture, and getImage as the URI for the
        // thumbnail.
        ImageLoader.getInstance().displayImage(badges.get(position).getId() ,holder.imageUser, defaultOptions);
        ImageLoader.getInstance().displayImage(badges.get(position).getImage(),holder.imageVideo, defaultOptions);

         String url = badges.get(position).getVideo();
        final Intent intentMyne = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Example: a URL ending in clip.mp4 gives the extension "mp4" and the type "video/mp4",
        // while an unknown extension gives a null type. setDataAndType replaces the data set in
        // the Intent constructor with the same URI plus that type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.parse(url) .toString());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intentMyne.setDataAndType(Uri.parse(url), mimetype);
        // The listener is replaced on every bind, so a recycled cell opens the video of its
        // current item rather than the one it showed before.
        holder.imageVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(intentMyne);
            }
        });

        holder.nombre.setText(badges.get(position).getNombre());
        holder.fecha.setText(badges.get(position).getFecha());
        // The comment line is filled from getImage2.
        holder.comentario.setText(badges.get(position).getImage2());


        return convertView;
    }
    static class ViewHolder {

        public ImageView imageUser,imageVideo;
        public TextView nombre,comentario,fecha;

    }
}
