/*
 * Turns one profile JSON tree (Jackson) into an object graph: the user, the profile background,
 * the relation to the current viewer, an ordered list of sections with their fields, and the
 * remaining achievements. The constructor does all the parsing in one pass. It reads the optional
 * top-level objects, then walks the "sections" array. A section keyed "imagesSection" becomes an
 * ImagesSection, also kept in imagesSection. Every other section becomes a ProfileSection filled
 * with ImagesField or ProfileField cells. A PlaceholderSection is appended last. Every nested
 * class except ProfileField is a non-static inner class, so it is built with this UserProfile as
 * its enclosing instance.
 */
package com.fenveria.lovequiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.MediaUrls;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;

public class UserProfile {

    /**
     * Stays null when "profilebackground" is absent or JSON null; user and relation follow the
     * same rule.
     */
    private ProfileBackground profileBackground;
    /**
     * Keeps the order of the "sections" array, then ends with a PlaceholderSection; the images
     * section appears here as well as in imagesSection.
     */
    private ArrayList<ProfileSection> sections = new ArrayList<>();
    private ArrayList<Achievement> achievements = new ArrayList<>();
    /**
     * Same object as the ImagesSection entry in sections; if several sections carry the key
     * "imagesSection", each is added to sections but only the last one stays referenced here.
     */
    private ImagesSection imagesSection;
    private User user;
    private Relation relation;

    /**
     * Parsing never sets this flag; it starts false and only setImageLoading changes it.
     */
    private boolean imageLoading;

    /**
     * "sections" is required, and so are a "key" on every section and a "type" on every cell: a
     * missing one makes get return null, and the NullPointerException that follows is not a
     * JSONException, so it escapes this constructor.
     */
    public UserProfile(JsonNode json) {
        try
        {
            // never taken; nothing below declares JSONException
            if(false)
                throw (JSONException) null;

            // Both a missing key and an explicit JSON null leave the corresponding field null.
            if(json.has("user") && !json.get("user").isNull())
                user = new User(json.get("user"));

            if(json.has("profilebackground") && !json.get("profilebackground").isNull())
                profileBackground = new ProfileBackground(json.get("profilebackground"));

            if(json.has("relationstocurrentuser") && !json.get("relationstocurrentuser").isNull())
                relation = new Relation(json.get("relationstocurrentuser"));

            // Jackson's get returns null for a missing key, so without "sections" the size() call
            // below throws.
            JsonNode sectionsJsonArray = getSectionsNode(json);

            // prepare sections list
            for (int i = 0; i < sectionsJsonArray.size(); i++) {
                JsonNode sectionJson = sectionsJsonArray.get(i);
                // Sections are routed on the exact text of their "key": only "imagesSection" takes
                // the else branch, and every other key gets a plain ProfileSection with per-cell
                // fields.
                if(!"imagesSection".equals(sectionJson.get("key").asText()))
                {
                    ProfileSection section = new ProfileSection(sectionJson);

                    // Reads "cells" from the same array element as sectionJson.
                    JsonNode cells = getCellsNode(sectionsJsonArray.get(i));

                    // prepare each section's fields list
                    for (int j = 0; j < cells.size(); j++) {
                        JsonNode cellJson = cells.get(j);
                        // A cell of type "images" becomes an ImagesField, which parses "value" as
                        // an array of image objects; every other type keeps "value" as text.
                        if("images".equals(cellJson.get("type").asText()))
                            section.addField(new ImagesField(cellJson, section));
                        else
                            section.addField(new ProfileField(cellJson, section));
                    }
                    sections.add(section);
                }
                else
                {
                    // ImagesSection reads its own cells in its constructor, so this branch has no
                    // field loop.
                    imagesSection = new ImagesSection(sectionJson);
                    sections.add(imagesSection);
                }



            }

            // prepare achievements list
            if(json.has("remaining_achievements") && !json.get("remaining_achievements").isNull())
            {
                // Each element becomes one Achievement, in array order; the key is optional, and a
                // missing or null array leaves the list empty.
                JsonNode achievementsJsonArray = json.get("remaining_achievements");
                for(int i=0; i<achievementsJsonArray.size(); i++)
                {
                    achievements.add(new UserProfile.Achievement(achievementsJsonArray.get(i)));
                }
            }

            // Added after every parsed section, so it is always the final entry; it has a null key
            // and name and no fields.
            sections.add(new PlaceholderSection());
        }
        catch (JSONException e)
        {
            Log.e("VCard", e.getMessage(), e);
        }
    }

    private JsonNode getCellsNode(JsonNode jsonNode) {
        return jsonNode.get("cells");
    }

    private JsonNode getSectionsNode(JsonNode jsonNode) {
        return jsonNode.get("sections");
    }

    /**
     * nextInt(0, size - 1 + 1) draws from [0, size), so with 3 achievements the index is 0, 1 or
     * 2. Call it only when hasAchievements() is true: with an empty list nextInt(0, 0) throws
     * IllegalArgumentException. A null entry makes the method draw again recursively.
     */
    public Achievement getRandomAchievement()
    {
        int index = ThreadLocalRandom.current().nextInt(0, achievements.size() - 1 + 1);
        Achievement achievement = achievements.get(index);
        if(achievement != null)
            return achievement;
        return getRandomAchievement();
    }

    /**
     * Returns the live list, so changes made by callers alter this profile's sections.
     */
    public ArrayList<ProfileSection> getSectionList() {
        return sections;
    }

    public User getUser() {
        return user;
    }

    public Relation getRelation() {
        return relation;
    }

    public boolean hasAchievements() {
        return achievements.size() > 0;
    }

    public boolean isImageLoading() {
        return imageLoading;
    }

    public ProfileBackground getProfileBackground() {
        return profileBackground;
    }

    public ImagesSection getImagesSection() {
        return imagesSection;
    }

    public void setImageLoading(boolean imageLoading) {
        this.imageLoading = imageLoading;
    }

    /**
     * Viewer-relative state read from "relationstocurrentuser"; every key is optional, and a
     * missing one leaves false or 0.
     */
    public class Relation
    {
        private boolean premium;
        private boolean photoFlirtVoted;
        private boolean smileySent;
        private boolean qaRequestSent;
        private boolean bookmarked;
        private double matchPercentage;
        private int distance;

        private boolean ignored;

        public Relation(JsonNode json)
        {

            if(json.has("distance"))
                distance = json.get("distance").asInt();

            if(json.has("current_user_is_ignored"))
                ignored = json.get("current_user_is_ignored").asBoolean();

            if(json.has("current_user_member_status"))
                premium = json.get("current_user_member_status").asBoolean();

            if(json.has("qa_request_send"))
                qaRequestSent = json.get("qa_request_send").asBoolean();

            if(json.has("fotoflirtvoted"))
                photoFlirtVoted = json.get("fotoflirtvoted").asBoolean();

            if(json.has("isbookmarked"))
                bookmarked = json.get("isbookmarked").asBoolean();

            // A greetingstatus of 0 or 2 gives true; 1 or any other number gives false.
            if(json.has("greetingstatus"))
                smileySent = json.get("greetingstatus").asInt() == 0 || json.get("greetingstatus").asInt() == 2;

            if(json.has("match"))
            {
                try
                {
                    // The value is an object holding a nested "match". If the nested key is
                    // missing, get returns null and isNull throws. A JSON-null outer "match" also
                    // gives null here. Either way the exception is caught below and the percentage
                    // becomes 0.0.
                    JsonNode match = json.get("match");
                    if(!match.get("match").isNull())
                        matchPercentage = match.get("match").asDouble();
                }
                catch (Exception e)
                {
                    Log.e("VCard", e.getMessage(), e);
                    matchPercentage = 0.0d;
                }
            }
        }

        public int getDistance() {
            return distance;
        }

        public double getMatchPercentage() {
            return matchPercentage;
        }

        public boolean isSmileySent() {
            return smileySent;
        }

        public boolean isBookmarked() {
            return bookmarked;
        }

        public boolean isPhotoFlirtVoted() {
            return photoFlirtVoted;
        }

        @Override
        public String toString() {
            return "Relation{" +
                    "mDistance=" + distance +
                    ", mIsBookmarked=" + bookmarked +
                    ", mIsIgnored=" + ignored +
                    ", mIsPhotoFlirtVoted=" + photoFlirtVoted +
                    ", mIsPremium=" + premium +
                    ", mIsQASent=" + qaRequestSent +
                    ", mIsSmileySent=" + smileySent +
                    ", mMatchPercentage=" + matchPercentage +
                    '}';
        }
    }

    /**
     * Holds three size variants of the background image URL, each optional and null when absent.
     */
    public class ProfileBackground
    {
        private String path640;
        private String path1200;
        private String path1920;

        public ProfileBackground(JsonNode json)
        {
            if(json.has("path_1920"))
                path1920 = json.get("path_1920").asText();

            if(json.has("path_1200"))
                path1200 = json.get("path_1200").asText();

            if(json.has("path_640"))
                path640 = json.get("path_640").asText();

            if(json.has("default"))
                json.get("default").asBoolean();

            if(json.has("default_id"))
                json.get("default_id").asInt();
        }

        public String getPath1200() {
            return path1200;
        }

        /***
         * Returns the image's name by size
         * @param size Determines which image you would like to receive; size is declared as follows:
         *             1: path_1920
         *             2: path_1200
         *             3: path_640
         * @return Returns null if size can't be resolved or a MalformedURLException was thrown in
         * extractFileName(), otherwise it returns the file name without the
         * file extension (ex.: bf27795037d86526e54a6ff6a2f73e99.png -> bf27795037d86526e54a6ff6a2f73e99)
         */
        public String getImageName(int size)
        {
            try
            {
                switch (size)
                {
                    case 1:
                        return extractFileName(path1920);
                    case 2:
                        return extractFileName(path1200);
                    case 3:
                        return extractFileName(path640);
                    default:
                        return null;
                }
            } catch (MalformedURLException e) {
                Log.e("VCard", e.getMessage(), e);
                return null;
            }
        }

        private String extractFileName(String fileUrl) throws MalformedURLException
        {
            URL url = new URL(fileUrl);
            String path = url.getPath();
            String imageName = path.substring(path.lastIndexOf('/') + 1);
            return imageName.substring(0, imageName.lastIndexOf('.'));
        }
    }

    /**
     * username, age, gender, city, zip and online are required: a missing one makes get return
     * null, and the exception propagates out of the UserProfile constructor.
     */
    public class User
    {
        private String username;
        private int age;
        private int gender;
        private String city;
        private int mediaId;
        private String pathId = null;
        private int online;
        private boolean verified;
        private boolean premium;
        private boolean systemUser;

        private String webPath90 = null;
        private String webPath205 = null;
        private String webPath400 = null;

        /**
         * Holds the non-empty 90 and 205 paths, then any 400 path even when its text is empty, in
         * that order.
         */
        private ArrayList<String> webPaths = new ArrayList<>();

        private User(JsonNode json)
        {
            username = json.get("username").asText();
            age = json.get("age").asInt();
            gender = json.get("gender").asInt();
            json.get("zip").asText();
            city = json.get("city").asText();

            if (json.has("datingtype"))
                json.get("datingtype").asInt();

            if(json.has("premium"))
                premium = json.get("premium").asBoolean();

            online = json.get("online").asInt();

            // Empty strings are skipped, so webPath90 and webPath205 stay null rather than "".
            if(json.has("web_path_90") && json.get("web_path_90").asText().length() > 0)
            {
                webPath90 = json.get("web_path_90").asText();
                webPaths.add(webPath90);
            }
            if(json.has("web_path_205") && json.get("web_path_205").asText().length() > 0)
            {
                webPath205 = json.get("web_path_205").asText();
                webPaths.add(webPath205);
            }
            if(json.has("web_path_400"))
            {
                webPath400 = json.get("web_path_400").asText();
                webPaths.add(webPath400);
            }

            if(json.has("path_id"))
                pathId = json.get("path_id").asText();

            if(json.has("media_id"))
                mediaId = json.get("media_id").asInt();

            if(json.has("systemuser"))
                systemUser = json.get("systemuser").asBoolean();

            // Derived by MediaUrls.hasImagePath from the whole user node, not from a JSON flag.
            verified = MediaUrls.hasImagePath(json);
        }

        public int getOnline() {
            return online;
        }

        public String getPathId() {
            return pathId;
        }

        public int getMediaId() {
            return mediaId;
        }

        public int getAge() {
            return age;
        }

        public int getGender() {
            return gender;
        }

        public String getCity() {
            return city;
        }

        public String getUsername() {
            return username;
        }

        public String getWebPath205() {
            return webPath205;
        }

        public boolean isVerified() {
            return verified;
        }

        public boolean isPremium() {
            return premium;
        }

        public boolean isSystemUser() {
            return systemUser;
        }
    }

    /**
     * Its private constructors are still reachable from UserProfile and from the subclasses,
     * because nested classes share private access.
     */
    public class ProfileSection
    {
        private String name;
        private String key;
        private ArrayList<ProfileField> fields = new ArrayList<>();

        private ProfileSection(JsonNode json)
        {
            if(json.has("key"))
                key = json.get("key").asText();

            if(json.has("name"))
                name = json.get("name").asText();

            if(json.has("iseditable"))
                json.get("iseditable").asBoolean();
        }

        /**
         * Leaves key and name null and fields empty; only PlaceholderSection uses it.
         */
        private ProfileSection(){}

        public void addField(ProfileField field)
        {
            fields.add(field);
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public ArrayList<ProfileField> getFields() {
            return fields;
        }
    }

    /**
     * Static so it can be Parcelable with a static CREATOR, unlike the other nested classes.
     */
    public static class ProfileField implements Parcelable {

        private String key;
        private String type;
        private String name;
        private String value;
        private String combinedWith;

        /**
         * Soft reference to the owning section. getSection returns null once the referent is
         * cleared, and also for a field rebuilt from a Parcel, where this stays null.
         */
        private SoftReference<ProfileSection> section;

        private ProfileField(JsonNode json, ProfileSection profileSection) {
            section = new SoftReference<>(profileSection);
            if (json.has("key"))
                key = json.get("key").asText();

            if (json.has("type"))
                type = json.get("type").asText();

            if (json.has("name"))
                name = json.get("name").asText();

            // A scalar value is kept via asText. An array is joined with newlines, so ["a","b"]
            // becomes "a\nb". A missing or JSON-null value leaves null.
            if (json.has("value") && !json.get("value").isNull())
                if(!json.get("value").isArray()) {
                    value = json.get("value").asText();
                } else if(json.get("value").isArray()) {
                    StringBuilder sb = new StringBuilder();
                    for(int i = 0; i < json.get("value").size(); i++) {
                        if(i > 0)
                            sb.append("\n");
                        sb.append(json.get("value").get(i).asText());
                    }
                    value = sb.toString();
                }

            if (json.has("combinedwith"))
                combinedWith = json.get("combinedwith").asText();

            if (json.has("premiumonly"))
                json.get("premiumonly").asBoolean();
        }

        /**
         * type must be non-null: a switch on a null String throws NullPointerException.
         */
        public int getTypeId() {
            return typeToId(type);
        }

        public String getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        public ProfileSection getSection() {
            return section == null ? null : section.get();
        }

        public String getName() {
            return name;
        }

        /**
         * Converts the field type into a numeric value.
         *
         * @param type Field type.
         * @return Returns the type as a numeric value.
         */
        private int typeToId(String type) {
            // A two-step mapping. "titleText" and "titleList" both end as 1, "textOnly" as 2 and
            // "images" as 3; any other string goes to -1 in the first switch and ends as 0.
            int id;

            switch (type) {
                case "titleText":
                    id = 0;
                    break;
                case "titleList":
                    id = 1;
                    break;
                case "textOnly":
                    id = 2;
                    break;
                case "images":
                    id = 3;
                    break;
                default:
                    id = -1;
            }

            switch (id) {
                case 0:
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                default:
                    return 0;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in ProfileField(Parcel). The section and
            // any ImagesField images are not written, so createFromParcel always rebuilds a plain
            // ProfileField with no section.
            dest.writeString(key);
            dest.writeString(type);
            dest.writeString(name);
            dest.writeString(value);
            dest.writeString(combinedWith);
        }

        protected ProfileField(Parcel in) {
            key = in.readString();
            type = in.readString();
            name = in.readString();
            value = in.readString();
            combinedWith = in.readString();
        }

        public static final Parcelable.Creator<ProfileField> CREATOR = new Parcelable.Creator<ProfileField>() {
            @Override
            public ProfileField createFromParcel(Parcel in) {
                return new ProfileField(in);
            }

            @Override
            public ProfileField[] newArray(int size) {
                return new ProfileField[size];
            }
        };

    }

    /**
     * Flattens the "value" arrays of all its cells into one images list, in cell order and then
     * value order. Each cell needs "isaddable", "allowfullscreen" and "value", and "cells" itself
     * is required. The inherited fields list stays empty.
     */
    public class ImagesSection extends ProfileSection
    {
        private ArrayList<Image> images = new ArrayList<>();

        public ImagesSection(JsonNode json) {
            super(json);
            JsonNode imagesJsonArray = json.get("cells");

            for (int x = 0; x < imagesJsonArray.size(); x++) {
                JsonNode imageObject = imagesJsonArray.get(x);

                imageObject.get("isaddable").asBoolean();
                imageObject.get("allowfullscreen").asBoolean();
                JsonNode imageValues = imageObject.get("value");

                for (int y = 0; y < imageValues.size(); y++) {
                    JsonNode value = imageValues.get(y);
                    images.add(new Image(value));
                }

            }
        }

        public ArrayList<Image> getImages() {
            return images;
        }

        /**
         * Returns the first image flagged as cover in list order, or null if none is flagged.
         */
        public Image getCoverImage()
        {
            for(int i=0; i<images.size(); i++)
            {
                Image image = images.get(i);
                if(image.isCoverImage())
                    return image;
            }
            return null;
        }

        /**
         * Every key read below is required; a missing one throws out of the constructor and out of
         * the whole profile parse.
         */
        public class Image
        {
            private int mediaID;
            private int userID;
            private int position;
            private String pathID;
            private String webPathMaster;
            private String webPath400;
            private String webPath205;
            private String webPath140;
            private boolean isCover;
            private String resolvedPath;

            public Image(JsonNode jsonNode)
            {
                mediaID = jsonNode.get("media_id").asInt();
                userID = jsonNode.get("user_id").asInt();
                position = jsonNode.get("position").asInt();
                // JSON null is mapped to null explicitly, because asText on a null node returns
                // the text "null".
                pathID = !jsonNode.get("path_id").isNull() ? jsonNode.get("path_id").asText() : null;

                webPathMaster = jsonNode.get("web_path_master").asText();
                webPath400 = jsonNode.get("web_path_400").asText();
                webPath205 = jsonNode.get("web_path_205").asText();
                webPath140 = jsonNode.get("web_path_140").asText();

                // is_cover of 1 gives true; 0 or any other number gives false.
                isCover = jsonNode.get("is_cover").asInt() == 1;

                // Computed by MediaUrls.findImagePath from the whole image node.
                resolvedPath = MediaUrls.findImagePath(jsonNode);
            }

            public String getResolvedPath() {
                return resolvedPath;
            }

            public int getMediaID() {
                return mediaID;
            }

            public String getPathID() {
                return pathID;
            }

            public int getPosition() {
                return position;
            }

            public int getUserID() {
                return userID;
            }

            public String getWebPathMaster() {
                return webPathMaster;
            }

            public boolean isCoverImage() {
                return isCover;
            }

            @Override
            public String toString() {
                return "Image{" +
                        "mMediaID=" + mediaID +
                        ", mUserID=" + userID +
                        ", mPosition=" + position +
                        ", mPathID='" + pathID + '\'' +
                        ", mWebPathMaster='" + webPathMaster + '\'' +
                        ", mWebPath400='" + webPath400 + '\'' +
                        ", mWebPath205='" + webPath205 + '\'' +
                        ", mWebPath140='" + webPath140 + '\'' +
                        ", mIsCoverImage=" + isCover +
                        '}';
            }
        }
    }

    /**
     * A non-static inner subclass of the static ProfileField, so it needs an enclosing
     * UserProfile. The super constructor has already stored a newline-joined text in value. Here
     * each element of "value" becomes an ImageItem.
     */
    public class ImagesField extends ProfileField {

        private ArrayList<ImageItem> images = new ArrayList<>();

        public ImagesField(JsonNode json, ProfileSection section)
        {
            super(json, section);
            // Jackson's size() is 0 on a non-container node, so a scalar value yields no images; a
            // missing "value" makes the call throw.
            JsonNode imagesJsonArray = json.get("value");

            for (int i = 0; i < imagesJsonArray.size(); i++) {
                JsonNode imageObject = imagesJsonArray.get(i);
                images.add(new ImageItem(imageObject, this));
            }

            if(json.has("isaddable"))
                json.get("isaddable").asBoolean();

            if(json.has("allowfullscreen"))
                json.get("allowfullscreen").asBoolean();

            if(json.has("type"))
                json.get("type").asText();
        }

        public ArrayList<ImageItem> getImages() {
            return images;
        }

        public class ImageItem {

            private String imageUrlMedium;

            /**
             * getParent returns null once this soft referent has been cleared.
             */
            private SoftReference<ImagesField> parent;

            // only medium size is kept
            public ImageItem(JsonNode json, ImagesField imagesField) {

                parent = new SoftReference<>(imagesField);

                if (json.has("title"))
                    json.get("title").asText();

                if (json.has("image_url_small"))
                    json.get("image_url_small").asText();

                if (json.has("image_url_medium"))
                    imageUrlMedium = json.get("image_url_medium").asText();

                if (json.has("image_url_large"))
                    json.get("image_url_large").asText();
            }

            /***
             * Returns the image's name from the medium size URL.
             * @return Returns null if an exception was thrown in extractFileName(), otherwise it
             * returns the file name without the
             * file extension (ex.: bf27795037d86526e54a6ff6a2f73e99.png -> bf27795037d86526e54a6ff6a2f73e99)
             */
            public String getImageName() {
                // Catches any Exception, so a null URL or a file name without a '.' gives null
                // here instead of throwing.
                try {
                    return extractFileName(imageUrlMedium);
                } catch (Exception e) {
                    Log.e("VCard", e.getMessage(), e);
                    return null;
                }
            }

            public String getImageUrlMedium() {
                return imageUrlMedium;
            }

            private String extractFileName(String fileUrl) throws MalformedURLException {
                URL url = new URL(fileUrl);
                String path = url.getPath();
                String imageName = path.substring(path.lastIndexOf('/') + 1);
                return imageName.substring(0, imageName.lastIndexOf('.'));
            }

            public ImagesField getParent() {
                return parent.get();
            }
        }

    }

    /**
     * Only the icon, section key and texts are kept; each key is optional.
     */
    public class Achievement
    {
        private int icon;
        private String sectionKey;
        private String description;
        private String buttonText;

        public Achievement(JsonNode json) {

            if(json.has("weight"))
                json.get("weight").asInt();

            if(json.has("icon"))
                icon = resolveIcon(json.get("icon").asText());

            if(json.has("completed"))
                json.get("completed").asBoolean();

            if(json.has("is_premium"))
                json.get("is_premium").asBoolean();

            if(json.has("sectionkey"))
                sectionKey = json.get("sectionkey").asText();

            if(json.has("textdesc"))
                description = json.get("textdesc").asText();

            if(json.has("textbutton"))
                buttonText = json.get("textbutton").asText();
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getDescription() {
            return description;
        }

        public int getIcon() {
            return icon;
        }

        public String getSectionKey() {
            return sectionKey;
        }

        /**
         * Each known icon key maps to a drawable resource id, and unknown keys return -1. A
         * missing "icon" key never reaches this method and leaves 0, so 0 and -1 mean different
         * cases.
         */
        private int resolveIcon(String icon)
        {
            switch (icon)
            {
                case "picture":
                    return R.drawable.ic_registration_choose_image;
                case "case":
                    return R.drawable.ic_profile_achievements_case;
                case "reisen":
                    return R.drawable.ic_profile_achievements_travelling;
                case "eye":
                    return R.drawable.ic_profile_achievements_appearance;
                case "lebensart":
                    return R.drawable.ic_profile_achievements_lifestyle;
                case "partnerschaft":
                    return R.drawable.ic_partnership_icon;
                case "interessen":
                    return R.drawable.ic_profile_achievements_interests;
                default:
                    return -1;

            }
        }

    }

    /**
     * The trailing sentinel appended by the UserProfile constructor, with no key, name or fields.
     */
    public class PlaceholderSection extends ProfileSection {
        private PlaceholderSection() {
            super();
        }
    }

}
