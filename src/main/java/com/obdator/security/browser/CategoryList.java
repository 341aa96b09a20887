/*
 * Keeps the process-wide list of Category rules, loaded lazily from a private app file and written
 * back after each update. load reads the whole file as a JSON object holding an "array" of
 * category objects. If nothing usable comes back, it builds and saves a default list with one
 * unblocked entry per id in the id-to-description map. Every public method except getDescriptionId
 * is synchronized on the class and calls checkCategoryListLoaded (directly or through get), so the
 * list exists before it is used. isBlocked and update pass a category id as the list position, so
 * they depend on the stored list holding entries in id order starting at 0.
 */
package com.obdator.security.browser;

import android.annotation.SuppressLint;
import android.content.Context;

import com.obdator.security.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CategoryList
{
    private static final String FILE_NAME = "CategoryList";
    /**
     * Maps each category id 0 to 82 to its display string resource. An instance initializer of an
     * anonymous HashMap subclass fills it when the class loads.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Integer> catIdToDescId = new HashMap<Integer, Integer>()
    {
        // The anonymous subclass inherits HashMap's Serializable, which is why it declares this
        // field.
        private static final long serialVersionUID = 1L;
        {
            put( 0, R.string.url_category_uncategorized);
            put( 1, R.string.url_category_real_estate );
            put( 2, R.string.url_category_computer_and_internet_security);
            put( 3, R.string.url_category_financial_services);
            put( 4, R.string.url_category_business_and_economy);
            put( 5, R.string.url_category_computer_and_internet_info);
            put( 6, R.string.url_category_auctions);
            put( 7, R.string.url_category_shopping);
            put( 8, R.string.url_category_cult_and_occult);
            put( 9, R.string.url_category_travel);
            put(10, R.string.url_category_abused_drugs);
            put(11, R.string.url_category_adult_and_pornography);
            put(12, R.string.url_category_home_and_garden);
            put(13, R.string.url_category_military);
            put(14, R.string.url_category_social_networking);
            put(15, R.string.url_category_dead_sites);
            put(16, R.string.url_category_individual_stock_advice_and_tools);
            put(17, R.string.url_category_training_and_tools);
            put(18, R.string.url_category_dating);
            put(19, R.string.url_category_sex_education);
            put(20, R.string.url_category_religion);
            put(21, R.string.url_category_entertainment_and_arts);
            put(22, R.string.url_category_personal_sits_and_blogs);
            put(23, R.string.url_category_legal);
            put(24, R.string.url_category_local_information);
            put(25, R.string.url_category_streaming_media);
            put(26, R.string.url_category_job_search);
            put(27, R.string.url_category_gambling);
            put(28, R.string.url_category_translation);
            put(29, R.string.url_category_reference_and_research);
            put(30, R.string.url_category_shareware_and_freeware);
            put(31, R.string.url_category_peer_to_peer);
            put(32, R.string.url_category_marijuana);
            put(33, R.string.url_category_hacking);
            put(34, R.string.url_category_games);
            put(35, R.string.url_category_philosophy_and_political_advocacy);
            put(36, R.string.url_category_weapons);
            put(37, R.string.url_category_pay_to_surf);
            put(38, R.string.url_category_hunting_and_fishing);
            put(39, R.string.url_category_society);
            put(40, R.string.url_category_educational_institutions);
            put(41, R.string.url_category_online_greeting_cards);
            put(42, R.string.url_category_sports);
            put(43, R.string.url_category_swimsuits_and_intimate_apparel);
            put(44, R.string.url_category_questionable);
            put(45, R.string.url_category_kids);
            put(46, R.string.url_category_abortion_pro_choice);
            put(47, R.string.url_category_personal_storage);
            put(48, R.string.url_category_abortion_pro_life);
            put(49, R.string.url_category_keyloggers_and_monitoring);
            put(50, R.string.url_category_search_engines);
            put(51, R.string.url_category_internet_portals);
            put(52, R.string.url_category_web_advertisements);
            put(53, R.string.url_category_im_client);
            put(54, R.string.url_category_internet_telephony_client);
            put(55, R.string.url_category_web_based_email);
            put(56, R.string.url_category_malware_sites);
            put(57, R.string.url_category_phishing_and_other_frauds);
            put(58, R.string.url_category_proxy_avoidance_and_anonymizers);
            put(59, R.string.url_category_spyware_and_adware);
            put(60, R.string.url_category_music);
            put(61, R.string.url_category_government);
            put(62, R.string.url_category_nudity);
            put(63, R.string.url_category_news_and_media);
            put(64, R.string.url_category_computer_news);
            put(65, R.string.url_category_content_delivery_networks);
            put(66, R.string.url_category_internet_communications);
            put(67, R.string.url_category_botnets);
            put(68, R.string.url_category_abortion);
            put(69, R.string.url_category_health_and_medicine);
            put(70, R.string.url_category_confirmed_spam_sources);
            put(71, R.string.url_category_spam_urls);
            put(72, R.string.url_category_unconfirmed_spam_sources);
            put(73, R.string.url_category_open_http_proxies);
            put(74, R.string.url_category_dynamically_generated_content);
            put(75, R.string.url_category_parked_domains);
            put(76, R.string.url_category_alcohol_and_tobacco);
            put(77, R.string.url_category_private_ip_addresses);
            put(78, R.string.url_category_image_and_video_search);
            put(79, R.string.url_category_fashion_and_beauty);
            put(80, R.string.url_category_recreation_and_hobbies);
            put(81, R.string.url_category_motor_vehicles);
            put(82, R.string.url_category_web_hosting);
    }};

    /**
     * Stays null until the first load. It is shared by all callers and is only touched from
     * synchronized methods or the private helpers they call.
     */
    private static ArrayList<Category> m_categoryList = null;

    // prevent this from being instantiated
    private CategoryList()
    {
    }

    /**
     * Callers must already hold the class lock; only the synchronized public methods call this.
     */
    private static void checkCategoryListLoaded(Context context)
    {
        if (m_categoryList == null)
        {
            load(context);
        }
    }

    /**
     * Expects load to have already created an empty m_categoryList.
     */
    private static void createDefaultList(Context context)
    {
        for (int catId : catIdToDescId.keySet())
        {
            // default to off with no confidence value
            Category category = new Category(catIdToDescId.get(catId), catId, false, 0);
            m_categoryList.add(category);
        }

        // Saving here means the next load finds the defaults in the file instead of rebuilding
        // them.
        save(context);
    }

    public static synchronized Category get(Context context, int location)
    {
        checkCategoryListLoaded(context);

        // An index out of range falls back to entry 0 instead of throwing. For example, location
        // 90 on an 83-entry list returns the first entry.
        if ((location < 0) || (location >= m_categoryList.size()))
        {
            Log.e("location out of range: " + location
                + "(list size=" + m_categoryList.size() + ")");
            location = 0;
        }

        return m_categoryList.get(location);
    }

    /**
     * This is left unsynchronized; it only reads the map, which is fully built during class
     * initialization.
     */
    static int getDescriptionId(int categoryId)
    {
        Integer descId = catIdToDescId.get(categoryId);
        // Any id missing from the map, such as 200, gets the description of id 0.
        if (descId == null)
        {
            descId = catIdToDescId.get(0);  // use uncategorized as default
        }
        return descId;
    }

    public static synchronized boolean isBlocked(Context context, int categoryId, int confidence)
    {
        // The confidence argument is passed on as the threat score that Category.isBlocked
        // compares against the stored confidence.
        return get(context, categoryId).isBlocked(context, confidence);
    }

    private static void load(Context context)
    {
        // The list is created before reading, so any failure below leaves it empty, and the size
        // check then falls back to defaults.
        m_categoryList = new ArrayList<Category>();

        try
        {
            FileInputStream fileInputStream = context.openFileInput(FILE_NAME);
            // available() is used as the file length, and the whole file is read with a single
            // read call.
            int size = fileInputStream.available();
            byte[] buffer = new byte[size];
            fileInputStream.read(buffer);
            fileInputStream.close();
            String ListString = new String(buffer);

            try
            {
                JSONObject obj = new JSONObject(ListString);
                JSONArray arrayItems = obj.getJSONArray("array");

                for (int loadCount = 0; loadCount < arrayItems.length(); loadCount++)
                {
                    try
                    {
                        JSONObject jsonObj = arrayItems.getJSONObject(loadCount);
                        // The Category constructor handles its own JSON errors, so this catch only
                        // sees items that are not JSON objects.
                        Category category = new Category(jsonObj);
                        m_categoryList.add(category);
                    }
                    catch (JSONException ex)
                    {
                        Log.e("Corrupt item found in CategoryList array", ex);
                    }
                }
            }
            catch (JSONException exj)
            {
                // If the document or its "array" key cannot be parsed, the list stays empty and
                // defaults replace it below.
                Log.e("Corrupt Ignore list found, try old style", exj);
            }
        }
        catch (FileNotFoundException exnf)
        {
            // this is okay, will occur if the file does not exist
        }
        catch (IOException exio)
        {
            Log.e("IOException loading CategoryList", exio);
        }

        // An empty array in a valid file also triggers the default list.
        if (m_categoryList.size() < 1)
        {
            createDefaultList(context);
        }
    }

    private static void save(Context context)
    {
        // The whole list is rewritten in list order, which is the order load later uses as
        // indexes.
        JSONArray arrayItems = new JSONArray();
        for (int saveCount = 0; saveCount < m_categoryList.size(); saveCount++)
        {
            JSONObject item = m_categoryList.get(saveCount).toJSON();
            arrayItems.put(item);
        }
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("array", arrayItems);
        }
        catch (JSONException ex)
        {
        }

        // If putting the array fails, obj stays empty and "{}" is written, which load then treats
        // as corrupt.
        String outString = obj.toString();

        try
        {
            // MODE_PRIVATE replaces any existing file contents.
            FileOutputStream fileOutputStream =
                context.openFileOutput(FILE_NAME,
                                       Context.MODE_PRIVATE);

            // getBytes and load's new String both use the platform default charset, so the text
            // matches when read back.
            fileOutputStream.write(outString.getBytes());
            fileOutputStream.close();
        }
        catch (FileNotFoundException exnf)
        {
            Log.e("FileNotFoundException writing CategoryList", exnf);
        }
        catch (IOException exi)
        {
            Log.e("IOException writing CategoryList", exi);
        }
    }

    public static synchronized int size(Context context)
    {
        checkCategoryListLoaded(context);
        return m_categoryList.size();
    }

    public static synchronized void update(Context context,
                                           int categoryId,
                                           Boolean blocked,
                                           int confidence)
    {
        Log.v("CategoryList updating category: " + categoryId
            + "; blocked=" + blocked
            + "; confidence=" + confidence);
        // An id outside the list updates entry 0 because of the fallback in get.
        Category category = get(context, categoryId);
        category.setBlocked(blocked);
        category.setConfidence(confidence);

        // Each update rewrites the whole file.
        save(context);
    }

}
