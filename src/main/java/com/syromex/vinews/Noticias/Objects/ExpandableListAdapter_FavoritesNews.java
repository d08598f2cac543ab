/*
 * Feeds an expandable list of favourite news articles, with one group per heading and that group's
 * articles as children. The data lives in two static lists, groups and children, which share index
 * positions, are filled outside this adapter and are read by every instance. Each row view is
 * inflated once, styled from configuration keys through UtilsNews and cached in a holder tag. On
 * every call the row is rebound with the article's text, a thumbnail fetched by ImageLoaderNews,
 * and either a selection checkbox or an arrow depending on showBox.
 */
package com.syromex.vinews.Noticias.Objects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

/*
    Adapter que gere a lista de favoritos no modulo de noticias.
 */

public class ExpandableListAdapter_FavoritesNews extends BaseExpandableListAdapter {

    private Activity activity;
    private LayoutInflater mInflater;
    /**
     * Placeholder shown while a thumbnail loads or when an article has none. configCelulas sets it
     * when a row is first inflated.
     */
    private Bitmap no_image;
    private ImageLoaderNews imageLoader;
    /**
     * When true, rows show the selection checkbox instead of the arrow. The flag is read on each
     * bind, so visible rows change only when they are redrawn.
     */
    private Boolean showBox = false;
    /**
     * When false, binding does not set the strapline text, so a recycled row keeps the text it
     * already had.
     */
    private Boolean show_strapline = true;

    // ArrayList que contem os grupos e os respectivos filhos
    public static ArrayList<String> groups = new ArrayList<String>();
    /**
     * children.get(i) holds the articles of groups.get(i), so the two lists must stay aligned.
     * Because both lists are static, they outlive any one adapter and are shared with every other
     * instance.
     */
    public static ArrayList<ArrayList<Noticia>> children = new ArrayList<ArrayList<Noticia>>();

    public void setShowBox(Boolean b)
    {
        this.showBox = b;
    }

    public void setShow_strapline(Boolean st)
    {
        this.show_strapline = st;
    }

    public ExpandableListAdapter_FavoritesNews(Activity activity) {
        this.activity = activity;
        mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoaderNews(this.activity.getApplicationContext());
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike the view methods, this has no bounds check, so a position out of range throws
        // IndexOutOfBoundsException.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the positions themselves, so a child id is only unique within its own group.
        return childPosition;
    }

    /**
     * Caches a row's views so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder {
        TextView title;
        TextView strapline;
        TextView pubdate;
        TextView section;
        ImageView image;
        LinearLayout loading;
        LinearLayout layout;
        RelativeLayout layoutf;
        CheckBox selected;
        ImageView seta;
    }
    static class ViewHolderGroup {
        TextView title;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group index past the end of children reports zero children instead of throwing.
        if (groupPosition < children.size())
            return children.get(groupPosition).size();
        else
            return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and styled only when there is no view to recycle. A recycled view
        // already carries its holder and its styling.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_noticia, null);

            holder = new ViewHolder();

            holder.layout = (LinearLayout) convertView.findViewById(R.id.row_noticia_layout_noticia);
            holder.image = (ImageView) convertView.findViewById(R.id.row_noticia_image);
            holder.title = (TextView) convertView.findViewById(R.id.row_noticia_field_title);
            holder.strapline = (TextView) convertView.findViewById(R.id.row_noticia_field_strapline);
            holder.pubdate = (TextView) convertView.findViewById(R.id.row_noticia_field_pubdate);
            holder.section = (TextView) convertView.findViewById(R.id.row_noticia_field_section);
            holder.loading = (LinearLayout) convertView.findViewById(R.id.row_noticia_layout_loading);
            holder.selected = (CheckBox)convertView.findViewById(R.id.row_noticia_checkbox);
            holder.seta = (ImageView)convertView.findViewById(R.id.row_noticia_seta);
            holder.layoutf = (RelativeLayout) convertView.findViewById(R.id.row_first_noticia_noticia);

            //Configura os items
            configCelulas(convertView);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception during binding is ignored. If binding fails, or the indices are out of
        // range, the view is returned with the content it already had.
        try {
            if (groupPosition < children.size()
                    && childPosition < children.get(groupPosition).size()
                    && children.get(groupPosition).get(childPosition) != null) {
                holder.layout.setVisibility(View.VISIBLE);
                // layoutf is always hidden here, so favourite rows use only the regular layout.
                holder.layoutf.setVisibility(View.GONE);

                holder.title.setText(children.get(groupPosition).get(childPosition).getTitle());
                // Falls back from strapline to lead to encoded and shows the first one that is not
                // empty. For example, an empty strapline with a lead of "Resumo" shows "Resumo".
                if (show_strapline) {
                    String strap = children.get(groupPosition).get(childPosition).getStrapline();
                    if (strap.length() <= 0)
                        strap = children.get(groupPosition).get(childPosition).getLead();
                    if (strap.length() <= 0)
                        strap = children.get(groupPosition).get(childPosition).getEncoded();
                    holder.strapline.setText(strap);
                }
                holder.pubdate.setText(children.get(groupPosition).get(childPosition).getPubDate(activity));
                holder.section.setVisibility(View.GONE);
                holder.selected.setChecked(children.get(groupPosition).get(childPosition).isSelected());

                //Imagem
                holder.loading.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.INVISIBLE);
                holder.image.setImageBitmap(no_image);
                if (children.get(groupPosition).get(childPosition).getThumbnail_url() != null) {
                    if (!children.get(groupPosition).get(childPosition).getThumbnail_url().isEmpty()) {
                        Display display = activity.getWindowManager().getDefaultDisplay();
                        final int width = Math.min(display.getWidth(), display.getHeight());
                        String str_url = children.get(groupPosition).get(childPosition).getThumbnail_url();

                        // Define o tamanho com base no menor lado do ecra
                        int imageWidth = (int) (Math.min(display.getWidth(), display.getHeight()) * 0.32);

                        // Verifica se o link da imagem contem http://
                        if (!str_url.startsWith("http://") && !str_url.startsWith("https://"))
                            str_url = "http://" + str_url;

                        // The same name goes into the view's tag and to the loader, which ties
                        // this view to this article's thumbnail. The other branches set an empty
                        // tag for rows with no image.
                        String image_name = "thumb_" + children.get(groupPosition).get(childPosition).getId();
                        holder.image.setTag(image_name);
                        imageLoader.DisplayImage(str_url, image_name, activity, holder.image, holder.loading, imageWidth);
                    }
                    else {
                        // An empty URL is treated like a missing one: the placeholder is shown and
                        // the loading indicator is hidden.
                        holder.image.setTag("");
                        holder.image.setImageBitmap(no_image);
                        holder.loading.setVisibility(View.INVISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    holder.image.setTag("");
                    holder.image.setImageBitmap(no_image);
                    holder.loading.setVisibility(View.INVISIBLE);
                    holder.image.setVisibility(View.VISIBLE);
                }

                // Selection mode shows the checkbox in place of the arrow. The arrow is set to
                // INVISIBLE rather than GONE, so it still takes up its space in the row.
                if (showBox) {
                    holder.selected.setVisibility(View.VISIBLE);
                    holder.seta.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.selected.setVisibility(View.GONE);
                    holder.seta.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {
        }
        return convertView;
    }

    //GRUPO
    @Override
    public Object getGroup(int groupPosition) {
        // Has no bounds check, unlike getGroupView.
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        try {
            ViewHolderGroup holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_noticia_group, null);

                holder = new ViewHolderGroup();

                holder.title = (TextView) convertView.findViewById(R.id.row_noticia_group_title);

                configGroups(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderGroup) convertView.getTag();
            }

            // The header shows the group name followed by its article count, so "Desporto" with
            // three children reads "Desporto (3)". Checking both lists stops a length mismatch
            // from throwing.
            if (groupPosition < groups.size() && groupPosition < children.size() && holder != null)
                holder.title.setText(groups.get(groupPosition) + " (" + children.get(groupPosition).size() + ")");

        }
        catch (Exception e) {
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be tapped.
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    /*************************************************************************************************
     *                                   Configuracao das Celulas                                    *
     *************************************************************************************************/

    private void configCelulas(View convertView)
    {
        // Drawables
        UtilsNews.setStateListDrawable("SECFAVTBBImage", "SECFAVTBTColor", "SECFAVTBBColor", "ECFAVTBBImage", "ECFAVTBTColor", "ECFAVTBBColor", "ECFAVTBBOpacity", convertView.findViewById(R.id.row_noticia_layout_noticia), activity);
        // The image-area background, the padding and the arrow icon are styled only when the
        // bundled config_version differs from MainActivityNoticias.configVersion. Otherwise the
        // layout's own values stay.
        if (!activity.getString(R.string.config_version).equals(MainActivityNoticias.configVersion)) {
            UtilsNews.setStateListDrawable("SECFAVTIMAGEBBImage", "SECFAVTIMAGEBTColor", "SECFAVTIMAGEBBImage", "ECFAVTIMAGEBBImage", "ECFAVTIMAGEBTColor", "ECFAVTIMAGEBBColor", "", convertView.findViewById(R.id.row_noticia_layout_imagem), activity);
            MainActivityNoticias.setPadding("ECILeftBorder", "ECITopBorder", "NNBorderRight", "ECIRightBorder", convertView.findViewById(R.id.row_noticia_holder_imagem), activity);
            UtilsNews.setImageDrawable("FAVArrowIcon", (ImageView) convertView.findViewById(R.id.row_noticia_seta), activity);
        }

        // Texto
        UtilsNews.setFont("ECHOURFAVSType", "ECHOURFAVSTStyle", "ECHOURFAVSTColor", "SECHOURFAVSTColor", "ECHOURFAVSTSize", (TextView) convertView.findViewById(R.id.row_noticia_field_pubdate));
        UtilsNews.setFont("ECHEADFAVSType", "ECHEADFAVSTStyle", "ECHEADFAVSTColor", "SECHEADFAVSTColor", "ECHEADFAVSTSize", (TextView) convertView.findViewById(R.id.row_noticia_field_title));
        UtilsNews.setFont("ECBODYFAVSType", "ECBODYFAVSTStyle", "ECBODYFAVSTColor", "SECBODYFAVSTColor", "ECBODYFAVSTSize", (TextView) convertView.findViewById(R.id.row_noticia_field_strapline));

        //Imagem vazia
        no_image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_image_news);
        // no_image now holds the bundled placeholder. It is replaced only if imgs/NCNPImage.png
        // exists in the app's files folder and is not empty. An exception while decoding leaves
        // the bundled bitmap in place. This runs every time a row is inflated, so the placeholder
        // is decoded again for each new row.
        if (new File(activity.getFilesDir() + "/imgs/" + "NCNPImage.png").exists())
            if(new File(activity.getFilesDir() + "/imgs/" + "NCNPImage.png").length() > 0)
                try {
                    no_image = BitmapFactory.decodeFile(activity.getFilesDir() + "/imgs/" + "NCNPImage.png");
                }
                catch (Exception e) {}
    }

    private void configGroups(View convertView)
    {
        // Styles a newly inflated group header's background and title font from the
        // FAVSectionTitle configuration keys.
        UtilsNews.setStateListDrawable("", "", "", "FAVSectionTitleImage", "FAVSectionTitleTColor", "FAVSectionTitleBColor", "FAVSectionTitleOpacity", convertView.findViewById(R.id.row_noticia_group_main_layout), activity);
        UtilsNews.setFont("FAVSectionTitleTextType", "FAVSectionTitleTextStyle", "FAVSectionTitleTextColor", "", "FAVSectionTitleTextSize", (TextView) convertView.findViewById(R.id.row_noticia_group_title));
    }

}
