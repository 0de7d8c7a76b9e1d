/*
 * Backs the Flyer model with a Realm table: FlyerRealmProxy subclasses Flyer and overrides each
 * realmGet$/realmSet$ accessor so reads and writes go to the row in its ProxyState, at column
 * positions held in FlyerColumnInfo. Static helpers declare the 23-field schema, create or check
 * the class_Flyer table, build rows from JSON, copy plain Flyers in, bulk-insert them through
 * native table calls, and copy rows back out as plain Flyers. Each proxy takes its Realm, row and
 * column info from BaseRealm's object context, lazily, since Flyer's constructor can reach the
 * accessors first. Strings are nullable throughout; designNumber, isCustomImageRemoved and
 * customImageSignature are not.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.quarafen.quarafen.model.Flyer;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.log.RealmLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Flyer, so code holding a Flyer reference gets row-backed values without knowing it. The
 * static helpers cast both proxies and plain objects made with new Flyer() to
 * FlyerRealmProxyInterface, so they rely on Flyer itself implementing that interface. On a plain
 * Flyer the realmGet$/realmSet$ calls reach Flyer's own versions, and on a proxy they reach the
 * overrides below.
 */
public class FlyerRealmProxy extends Flyer
    implements RealmObjectProxy, FlyerRealmProxyInterface {

    /**
     * Holds the column position of each of the 23 Flyer fields for one opened Realm file.
     * Positions are found by field name rather than assumed from initTable's order, so a file
     * whose columns sit in another order still maps correctly. Accessors and the insert helpers
     * index rows only through these fields, so every field listed here must stay in step with
     * FIELD_NAMES, createRealmObjectSchema, initTable and validateTable.
     */
    static final class FlyerColumnInfo extends ColumnInfo
        implements Cloneable {

        /**
         * Each long below starts at 0 and only gets its real value in the constructor or in
         * copyColumnInfoFrom. A field added here but left out of either would silently point its
         * accessors at column 0.
         */
        public long idIndex;
        public long eventIdIndex;
        public long designNumberIndex;
        public long designSlugIndex;
        public long stateIndex;
        public long typeIndex;
        public long generatedFlyerLocalPathIndex;
        public long flyerPublicLocalPathIndex;
        public long customImageLocalPathIndex;
        public long customImageMimeTypeIndex;
        public long finalFlyerStateIndex;
        public long finalFlyerUrlIndex;
        public long finalFlyerThumbnailUrlIndex;
        public long finalFlyerDeprecatedUrlIndex;
        public long finalFlyerUploadUrlIndex;
        public long customImageStateIndex;
        public long customImageUrlIndex;
        public long customImageUploadUrlIndex;
        public long isCustomImageRemovedIndex;
        public long customImageSignatureIndex;
        public long videoFinalLocalPathIndex;
        public long videoFinalUrlIndex;
        public long videoFinalUploadUrlIndex;

        /**
         * Resolves every field's column through getValidColumnIndex, passing the Realm path, the
         * table and the class name along with the field name. It records the same number both in
         * the public field and in a name-to-position map, so the map and the fields cannot
         * disagree right after construction.
         */
        FlyerColumnInfo(String path, Table table) {
            // The requested capacity of 23 is rounded up to a 32-bucket table with a resize
            // threshold of 24, so the 23 puts below never trigger a resize.
            final Map<String, Long> indicesMap = new HashMap<>(23);
            // The assignment inside the put argument stores the index in the field and in the map
            // in one expression; keeping that shape on each line is what ties the two together.
            indicesMap.put("id", idIndex = getValidColumnIndex(path, table, "Flyer", "id"));
            indicesMap.put("eventId", eventIdIndex = getValidColumnIndex(path, table, "Flyer", "eventId"));
            indicesMap.put("designNumber", designNumberIndex = getValidColumnIndex(path, table, "Flyer", "designNumber"));
            indicesMap.put("designSlug", designSlugIndex = getValidColumnIndex(path, table, "Flyer", "designSlug"));
            indicesMap.put("state", stateIndex = getValidColumnIndex(path, table, "Flyer", "state"));
            indicesMap.put("type", typeIndex = getValidColumnIndex(path, table, "Flyer", "type"));
            indicesMap.put("generatedFlyerLocalPath", generatedFlyerLocalPathIndex = getValidColumnIndex(path, table, "Flyer", "generatedFlyerLocalPath"));
            indicesMap.put("flyerPublicLocalPath", flyerPublicLocalPathIndex = getValidColumnIndex(path, table, "Flyer", "flyerPublicLocalPath"));
            indicesMap.put("customImageLocalPath", customImageLocalPathIndex = getValidColumnIndex(path, table, "Flyer", "customImageLocalPath"));
            indicesMap.put("customImageMimeType", customImageMimeTypeIndex = getValidColumnIndex(path, table, "Flyer", "customImageMimeType"));
            indicesMap.put("finalFlyerState", finalFlyerStateIndex = getValidColumnIndex(path, table, "Flyer", "finalFlyerState"));
            indicesMap.put("finalFlyerUrl", finalFlyerUrlIndex = getValidColumnIndex(path, table, "Flyer", "finalFlyerUrl"));
            indicesMap.put("finalFlyerThumbnailUrl", finalFlyerThumbnailUrlIndex = getValidColumnIndex(path, table, "Flyer", "finalFlyerThumbnailUrl"));
            indicesMap.put("finalFlyerDeprecatedUrl", finalFlyerDeprecatedUrlIndex = getValidColumnIndex(path, table, "Flyer", "finalFlyerDeprecatedUrl"));
            indicesMap.put("finalFlyerUploadUrl", finalFlyerUploadUrlIndex = getValidColumnIndex(path, table, "Flyer", "finalFlyerUploadUrl"));
            indicesMap.put("customImageState", customImageStateIndex = getValidColumnIndex(path, table, "Flyer", "customImageState"));
            indicesMap.put("customImageUrl", customImageUrlIndex = getValidColumnIndex(path, table, "Flyer", "customImageUrl"));
            indicesMap.put("customImageUploadUrl", customImageUploadUrlIndex = getValidColumnIndex(path, table, "Flyer", "customImageUploadUrl"));
            indicesMap.put("isCustomImageRemoved", isCustomImageRemovedIndex = getValidColumnIndex(path, table, "Flyer", "isCustomImageRemoved"));
            indicesMap.put("customImageSignature", customImageSignatureIndex = getValidColumnIndex(path, table, "Flyer", "customImageSignature"));
            indicesMap.put("videoFinalLocalPath", videoFinalLocalPathIndex = getValidColumnIndex(path, table, "Flyer", "videoFinalLocalPath"));
            indicesMap.put("videoFinalUrl", videoFinalUrlIndex = getValidColumnIndex(path, table, "Flyer", "videoFinalUrl"));
            indicesMap.put("videoFinalUploadUrl", videoFinalUploadUrlIndex = getValidColumnIndex(path, table, "Flyer", "videoFinalUploadUrl"));

            // Hands the finished map to ColumnInfo, so lookups by name through the base class see
            // the same positions as the typed fields.
            setIndicesMap(indicesMap);
        }

        @Override
        public final void copyColumnInfoFrom(ColumnInfo other) {
            final FlyerColumnInfo otherInfo = (FlyerColumnInfo) other;
            this.idIndex = otherInfo.idIndex;
            this.eventIdIndex = otherInfo.eventIdIndex;
            this.designNumberIndex = otherInfo.designNumberIndex;
            this.designSlugIndex = otherInfo.designSlugIndex;
            this.stateIndex = otherInfo.stateIndex;
            this.typeIndex = otherInfo.typeIndex;
            this.generatedFlyerLocalPathIndex = otherInfo.generatedFlyerLocalPathIndex;
            this.flyerPublicLocalPathIndex = otherInfo.flyerPublicLocalPathIndex;
            this.customImageLocalPathIndex = otherInfo.customImageLocalPathIndex;
            this.customImageMimeTypeIndex = otherInfo.customImageMimeTypeIndex;
            this.finalFlyerStateIndex = otherInfo.finalFlyerStateIndex;
            this.finalFlyerUrlIndex = otherInfo.finalFlyerUrlIndex;
            this.finalFlyerThumbnailUrlIndex = otherInfo.finalFlyerThumbnailUrlIndex;
            this.finalFlyerDeprecatedUrlIndex = otherInfo.finalFlyerDeprecatedUrlIndex;
            this.finalFlyerUploadUrlIndex = otherInfo.finalFlyerUploadUrlIndex;
            this.customImageStateIndex = otherInfo.customImageStateIndex;
            this.customImageUrlIndex = otherInfo.customImageUrlIndex;
            this.customImageUploadUrlIndex = otherInfo.customImageUploadUrlIndex;
            this.isCustomImageRemovedIndex = otherInfo.isCustomImageRemovedIndex;
            this.customImageSignatureIndex = otherInfo.customImageSignatureIndex;
            this.videoFinalLocalPathIndex = otherInfo.videoFinalLocalPathIndex;
            this.videoFinalUrlIndex = otherInfo.videoFinalUrlIndex;
            this.videoFinalUploadUrlIndex = otherInfo.videoFinalUploadUrlIndex;

            // The indices map is taken from other in the same step as the fields, so typed and
            // name-based lookups stay consistent after the refresh.
            setIndicesMap(otherInfo.getIndicesMap());
        }

        @Override
        public final FlyerColumnInfo clone() {
            return (FlyerColumnInfo) super.clone();
        }

    }
    /**
     * Column positions used by every accessor of this instance. They are set once in
     * injectObjectContext and not reassigned later, because that method only runs while proxyState
     * is still null.
     */
    private FlyerColumnInfo columnInfo;
    /**
     * Carries the Realm, row and flags for this object. It has no initializer, and that matters:
     * Flyer's constructor runs before this class's field initializers, so if an accessor called
     * from it fills proxyState, an initializer here would reset it to null afterwards and the
     * injected context would be lost.
     */
    private ProxyState<Flyer> proxyState;
    /**
     * The 23 persisted field names in schema order. The list is built once in the static block and
     * wrapped as unmodifiable, so getFieldNames can hand out the same list without callers
     * changing it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        // The order here matches the columns added in initTable and the properties in
        // createRealmObjectSchema; a renamed or added field must change all three.
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("eventId");
        fieldNames.add("designNumber");
        fieldNames.add("designSlug");
        fieldNames.add("state");
        fieldNames.add("type");
        fieldNames.add("generatedFlyerLocalPath");
        fieldNames.add("flyerPublicLocalPath");
        fieldNames.add("customImageLocalPath");
        fieldNames.add("customImageMimeType");
        fieldNames.add("finalFlyerState");
        fieldNames.add("finalFlyerUrl");
        fieldNames.add("finalFlyerThumbnailUrl");
        fieldNames.add("finalFlyerDeprecatedUrl");
        fieldNames.add("finalFlyerUploadUrl");
        fieldNames.add("customImageState");
        fieldNames.add("customImageUrl");
        fieldNames.add("customImageUploadUrl");
        fieldNames.add("isCustomImageRemoved");
        fieldNames.add("customImageSignature");
        fieldNames.add("videoFinalLocalPath");
        fieldNames.add("videoFinalUrl");
        fieldNames.add("videoFinalUploadUrl");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Runs after Flyer's constructor. If no code in Flyer's constructor touched an accessor,
     * proxyState is still null and the context is injected here. Either way the state is then
     * marked finished, which switches every setter from the default-value branch to the normal
     * write branch.
     */
    FlyerRealmProxy() {
        if (proxyState == null) {
            injectObjectContext();
        }
        // From here on isUnderConstruction is false, so the setters check the Realm and write
        // straight to the row.
        proxyState.setConstructionFinished();
    }

    /**
     * Pulls everything this proxy needs from BaseRealm.objectContext, which must already hold the
     * Realm, row, column info and flags when the proxy is instantiated. It runs at most once per
     * instance, because the constructor and every accessor check that proxyState is still null
     * before calling it.
     */
    private void injectObjectContext() {
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The context holds a general ColumnInfo; the cast fails with ClassCastException if that
        // info was prepared for another model class.
        this.columnInfo = (FlyerColumnInfo) context.getColumnInfo();
        // ProxyState is created with the model class and this proxy, then receives the context
        // values one by one; the Realm and row set next are what every accessor reads.
        this.proxyState = new ProxyState<>(Flyer.class, this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // The accept-default flag comes from whoever created the object; the setters consult it
        // only while construction is still under way.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Reads the id column of the bound row. Like every getter here, it first injects the context
     * if it is called during Flyer's constructor, then calls checkIfValid on the Realm so that a
     * read through an invalid Realm fails at that point, and finally reads the cell at the
     * position from columnInfo. The column is nullable, so a null cell comes back as null.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$id() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.idIndex);
    }

    /**
     * Writes id in one of two ways. While the object is still being constructed, the value is
     * written only if the context allowed default values; otherwise the call returns and the value
     * set by Flyer's constructor is dropped. After construction the Realm is checked first and the
     * value goes to the row. In both branches null becomes an explicit null cell, since the column
     * is nullable.
     */
    @Override
    public void realmSet$id(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            // With default values refused, writes made from Flyer's constructor are discarded
            // silently, so the row keeps the values it was created with.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // During construction the write goes through the row's Table, addressed by column and
            // row index, with the trailing flag passed as true, whereas the bulk insert helpers
            // pass false.
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.idIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.idIndex, row$realm.getIndex(), value, true);
        } else {
            // Outside construction no default flag applies, and checkIfValid runs before the
            // write, so an invalid Realm is rejected before the row is changed.
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.idIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.idIndex, value);
        }
    }

    /**
     * Follows the same path as realmGet$id but reads eventIdIndex. A null eventId cell is returned
     * as null, and toString prints it as the text null.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$eventId() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.eventIdIndex);
    }

    /**
     * Uses the same two-branch write as realmSet$id, aimed at eventIdIndex. Both JSON import and
     * copy feed values through this method, so a null that reaches it clears the cell rather than
     * failing.
     */
    @Override
    public void realmSet$eventId(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.eventIdIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.eventIdIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.eventIdIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.eventIdIndex, value);
        }
    }

    /**
     * The column holds a 64-bit integer, and the cast narrows it to int by keeping the low 32
     * bits: a stored 4294967303 (2^32 + 7) would come back as 7. Values written by
     * realmSet$designNumber always fit, since they start as an int.
     */
    @Override
    @SuppressWarnings("cast")
    public int realmGet$designNumber() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.designNumberIndex);
    }

    /**
     * There is no null branch, because the parameter is a primitive int, widened to long for
     * setLong. validateTable requires this column to be non-nullable, which matches the lack of a
     * setNull path here.
     */
    @Override
    public void realmSet$designNumber(int value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.designNumberIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.designNumberIndex, value);
        }
    }

    /**
     * Reads designSlugIndex after the validity check; null cells come back as null.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$designSlug() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.designSlugIndex);
    }

    /**
     * Writes designSlug with the same construction-time gate as id. Passing null stores a null
     * cell, which validateTable guarantees the column accepts.
     */
    @Override
    public void realmSet$designSlug(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.designSlugIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.designSlugIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.designSlugIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.designSlugIndex, value);
        }
    }

    /**
     * Returns the state string from stateIndex. The getter works the same whether or not
     * construction has finished, since only the setters look at isUnderConstruction.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$state() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.stateIndex);
    }

    /**
     * Sets state. Before construction finishes, and without the accept-default flag, the call has
     * no effect at all, so code in Flyer's constructor cannot count on it.
     */
    @Override
    public void realmSet$state(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.stateIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.stateIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.stateIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.stateIndex, value);
        }
    }

    /**
     * Reads typeIndex. The proxy never caches the value, so each call reads the row again,
     * including the two calls per string field that toString makes.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$type() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.typeIndex);
    }

    /**
     * Writes type through the row, or through the table during construction; null clears the cell
     * in either branch.
     */
    @Override
    public void realmSet$type(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.typeIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.typeIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.typeIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.typeIndex, value);
        }
    }

    /**
     * Returns the generatedFlyerLocalPath column as stored; nothing here checks the format of the
     * path.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$generatedFlyerLocalPath() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.generatedFlyerLocalPathIndex);
    }

    /**
     * Stores generatedFlyerLocalPath. initTable creates this column as nullable and validateTable
     * rejects files where it is not, so the null branch is legal on any validated file.
     */
    @Override
    public void realmSet$generatedFlyerLocalPath(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.generatedFlyerLocalPathIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.generatedFlyerLocalPathIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.generatedFlyerLocalPathIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.generatedFlyerLocalPathIndex, value);
        }
    }

    /**
     * Reads flyerPublicLocalPathIndex, falling back to injectObjectContext when it is reached from
     * Flyer's constructor.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$flyerPublicLocalPath() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.flyerPublicLocalPathIndex);
    }

    /**
     * Writes flyerPublicLocalPath. Both branches return right after a null write, so setString is
     * never reached with null.
     */
    @Override
    public void realmSet$flyerPublicLocalPath(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.flyerPublicLocalPathIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.flyerPublicLocalPathIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.flyerPublicLocalPathIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.flyerPublicLocalPathIndex, value);
        }
    }

    /**
     * Reads the customImageLocalPath string. Nothing in this class links its value to
     * isCustomImageRemoved or to the other custom image columns.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$customImageLocalPath() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.customImageLocalPathIndex);
    }

    /**
     * Writes customImageLocalPath. The proxy keeps no derived state, so clearing this column
     * leaves customImageMimeType, customImageUrl and the rest as they were.
     */
    @Override
    public void realmSet$customImageLocalPath(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.customImageLocalPathIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.customImageLocalPathIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.customImageLocalPathIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.customImageLocalPathIndex, value);
        }
    }

    /**
     * Returns whatever string was stored under customImageMimeType; no format check is made on
     * read or on write.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$customImageMimeType() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.customImageMimeTypeIndex);
    }

    /**
     * Stores the mime type string as given, null included, after the usual construction gate or
     * validity check.
     */
    @Override
    public void realmSet$customImageMimeType(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.customImageMimeTypeIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.customImageMimeTypeIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.customImageMimeTypeIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.customImageMimeTypeIndex, value);
        }
    }

    /**
     * Reads finalFlyerStateIndex. It is a plain nullable string column, so any string can come
     * back, not only values from a fixed set.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$finalFlyerState() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.finalFlyerStateIndex);
    }

    /**
     * Writes finalFlyerState with no check on the value; null clears it.
     */
    @Override
    public void realmSet$finalFlyerState(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.finalFlyerStateIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.finalFlyerStateIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.finalFlyerStateIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.finalFlyerStateIndex, value);
        }
    }

    /**
     * Reads the finalFlyerUrl column at the position resolved by name in FlyerColumnInfo, so it
     * keeps working even if the file's column order differs from initTable's.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$finalFlyerUrl() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.finalFlyerUrlIndex);
    }

    /**
     * Stores finalFlyerUrl. In the construction branch the trailing true goes to Table.setString;
     * in the normal branch Row.setString takes no such flag.
     */
    @Override
    public void realmSet$finalFlyerUrl(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.finalFlyerUrlIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.finalFlyerUrlIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.finalFlyerUrlIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.finalFlyerUrlIndex, value);
        }
    }

    /**
     * Reads finalFlyerThumbnailUrlIndex after checkIfValid, so calling it on a proxy whose Realm
     * is no longer valid fails at that check.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$finalFlyerThumbnailUrl() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.finalFlyerThumbnailUrlIndex);
    }

    /**
     * Writes the thumbnail URL column. Each call is a single cell write, so related URL fields are
     * updated one by one, not together.
     */
    @Override
    public void realmSet$finalFlyerThumbnailUrl(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.finalFlyerThumbnailUrlIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.finalFlyerThumbnailUrlIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.finalFlyerThumbnailUrlIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.finalFlyerThumbnailUrlIndex, value);
        }
    }

    /**
     * Reads finalFlyerDeprecatedUrlIndex. The column still counts toward the required 23, so
     * validateTable fails on a file that lacks it.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$finalFlyerDeprecatedUrl() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.finalFlyerDeprecatedUrlIndex);
    }

    /**
     * Writes finalFlyerDeprecatedUrl like the other nullable strings. Dropping this field would
     * also mean changing the column count of 23 in validateTable.
     */
    @Override
    public void realmSet$finalFlyerDeprecatedUrl(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.finalFlyerDeprecatedUrlIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.finalFlyerDeprecatedUrlIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.finalFlyerDeprecatedUrlIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.finalFlyerDeprecatedUrlIndex, value);
        }
    }

    /**
     * Returns the finalFlyerUploadUrl cell; insert and insertOrUpdate read this same accessor on
     * the object being copied into a table.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$finalFlyerUploadUrl() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.finalFlyerUploadUrlIndex);
    }

    /**
     * Writes finalFlyerUploadUrl. JSON keys of the same name arrive here through
     * createOrUpdateUsingJsonObject and createUsingJsonStream.
     */
    @Override
    public void realmSet$finalFlyerUploadUrl(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.finalFlyerUploadUrlIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.finalFlyerUploadUrlIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.finalFlyerUploadUrlIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.finalFlyerUploadUrlIndex, value);
        }
    }

    /**
     * Reads customImageStateIndex, a nullable string column like finalFlyerState.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$customImageState() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.customImageStateIndex);
    }

    /**
     * Writes customImageState. A JSON null for this key is accepted and stored as a null cell,
     * unlike a JSON null for the three primitive fields.
     */
    @Override
    public void realmSet$customImageState(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.customImageStateIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.customImageStateIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.customImageStateIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.customImageStateIndex, value);
        }
    }

    /**
     * Returns the customImageUrl string from its resolved column.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$customImageUrl() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.customImageUrlIndex);
    }

    /**
     * Writes customImageUrl. The construction branch reads the row once into row$realm and writes
     * through that row's table by index.
     */
    @Override
    public void realmSet$customImageUrl(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.customImageUrlIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.customImageUrlIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.customImageUrlIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.customImageUrlIndex, value);
        }
    }

    /**
     * Reads customImageUploadUrlIndex; toString prints this value, or the text null.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$customImageUploadUrl() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.customImageUploadUrlIndex);
    }

    /**
     * Writes customImageUploadUrl. After construction it goes through Row.setNull or Row.setString
     * on the bound row.
     */
    @Override
    public void realmSet$customImageUploadUrl(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.customImageUploadUrlIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.customImageUploadUrlIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.customImageUploadUrlIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.customImageUploadUrlIndex, value);
        }
    }

    /**
     * Reads a non-nullable boolean column, and the (boolean) cast is a no-op. validateTable
     * rejects files where this column accepts null, so in a validated file getBoolean never meets
     * a null cell.
     */
    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$isCustomImageRemoved() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isCustomImageRemovedIndex);
    }

    /**
     * The parameter is a primitive boolean, so there is no null branch. During construction it
     * still honors the accept-default flag, like the string setters.
     */
    @Override
    public void realmSet$isCustomImageRemoved(boolean value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setBoolean(columnInfo.isCustomImageRemovedIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setBoolean(columnInfo.isCustomImageRemovedIndex, value);
        }
    }

    /**
     * Returns the full 64-bit value. Unlike designNumber, nothing is narrowed, so a stored
     * 4294967303 comes back unchanged.
     */
    @Override
    @SuppressWarnings("cast")
    public long realmGet$customImageSignature() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.customImageSignatureIndex);
    }

    /**
     * Writes the long as it is through setLong. The column must be non-nullable, and a JSON null
     * for this key is refused before it ever reaches here.
     */
    @Override
    public void realmSet$customImageSignature(long value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.customImageSignatureIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.customImageSignatureIndex, value);
        }
    }

    /**
     * Reads videoFinalLocalPathIndex, the first of three video columns; all three are independent
     * nullable strings.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$videoFinalLocalPath() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.videoFinalLocalPathIndex);
    }

    /**
     * Writes videoFinalLocalPath. As with every setter, a call made before construction ends, with
     * the flag off, does nothing and reports nothing.
     */
    @Override
    public void realmSet$videoFinalLocalPath(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.videoFinalLocalPathIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.videoFinalLocalPathIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.videoFinalLocalPathIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.videoFinalLocalPathIndex, value);
        }
    }

    /**
     * Reads videoFinalUrlIndex. Once proxyState is set, each call only does the validity check and
     * one cell read.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$videoFinalUrl() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.videoFinalUrlIndex);
    }

    /**
     * Writes videoFinalUrl. A null is stored as a null cell rather than skipped, unlike the insert
     * helper, which leaves null strings unwritten.
     */
    @Override
    public void realmSet$videoFinalUrl(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.videoFinalUrlIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.videoFinalUrlIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.videoFinalUrlIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.videoFinalUrlIndex, value);
        }
    }

    /**
     * Reads the last of the 23 columns, videoFinalUploadUrlIndex.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$videoFinalUploadUrl() {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.videoFinalUploadUrlIndex);
    }

    /**
     * Writes videoFinalUploadUrl, the last field in FIELD_NAMES, with the same null and
     * construction handling as the other strings.
     */
    @Override
    public void realmSet$videoFinalUploadUrl(String value) {
        if (proxyState == null) {
            // Called from model's constructor
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.videoFinalUploadUrlIndex, row$realm.getIndex(), true);
                return;
            }
            row$realm.getTable().setString(columnInfo.videoFinalUploadUrlIndex, row$realm.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.videoFinalUploadUrlIndex);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.videoFinalUploadUrlIndex, value);
        }
    }

    /**
     * Returns the Flyer entry of realmSchema, adding it with all 23 properties if it is absent. An
     * existing entry is returned as it is, with no check that its properties match this list. Each
     * Property gets a name, a field type and three flags; the last flag is true only for
     * designNumber, isCustomImageRemoved and customImageSignature, the same three columns that
     * initTable makes non-nullable.
     */
    public static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        if (!realmSchema.contains("Flyer")) {
            RealmObjectSchema realmObjectSchema = realmSchema.create("Flyer");
            realmObjectSchema.add(new Property("id", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("eventId", RealmFieldType.STRING, false, false, false));
            // INTEGER serves both the int designNumber and the long customImageSignature; the
            // narrowing to int happens only in the designNumber getter.
            realmObjectSchema.add(new Property("designNumber", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("designSlug", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("state", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("type", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("generatedFlyerLocalPath", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("flyerPublicLocalPath", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("customImageLocalPath", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("customImageMimeType", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("finalFlyerState", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("finalFlyerUrl", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("finalFlyerThumbnailUrl", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("finalFlyerDeprecatedUrl", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("finalFlyerUploadUrl", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("customImageState", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("customImageUrl", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("customImageUploadUrl", RealmFieldType.STRING, false, false, false));
            // BOOLEAN is the only non-string, non-integer type in the schema.
            realmObjectSchema.add(new Property("isCustomImageRemoved", RealmFieldType.BOOLEAN, false, false, true));
            realmObjectSchema.add(new Property("customImageSignature", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("videoFinalLocalPath", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("videoFinalUrl", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("videoFinalUploadUrl", RealmFieldType.STRING, false, false, false));
            return realmObjectSchema;
        }
        // Returned unchanged, so a schema entry that drifted from this model is not corrected
        // here.
        return realmSchema.get("Flyer");
    }

    /**
     * Creates class_Flyer with its 23 columns when the shared Realm lacks it, and returns it. If
     * the table already exists it is returned untouched, so column checks are left to
     * validateTable. The third addColumn argument is the nullable flag: true for every string,
     * false for the int, boolean and long columns.
     */
    public static Table initTable(SharedRealm sharedRealm) {
        if (!sharedRealm.hasTable("class_Flyer")) {
            Table table = sharedRealm.getTable("class_Flyer");
            // Columns are added in FIELD_NAMES order, so in a fresh table id sits at position 0
            // and videoFinalUploadUrl at 22; FlyerColumnInfo still resolves columns by name and
            // does not depend on this.
            table.addColumn(RealmFieldType.STRING, "id", true);
            table.addColumn(RealmFieldType.STRING, "eventId", true);
            table.addColumn(RealmFieldType.INTEGER, "designNumber", false);
            table.addColumn(RealmFieldType.STRING, "designSlug", true);
            table.addColumn(RealmFieldType.STRING, "state", true);
            table.addColumn(RealmFieldType.STRING, "type", true);
            table.addColumn(RealmFieldType.STRING, "generatedFlyerLocalPath", true);
            table.addColumn(RealmFieldType.STRING, "flyerPublicLocalPath", true);
            table.addColumn(RealmFieldType.STRING, "customImageLocalPath", true);
            table.addColumn(RealmFieldType.STRING, "customImageMimeType", true);
            table.addColumn(RealmFieldType.STRING, "finalFlyerState", true);
            table.addColumn(RealmFieldType.STRING, "finalFlyerUrl", true);
            table.addColumn(RealmFieldType.STRING, "finalFlyerThumbnailUrl", true);
            table.addColumn(RealmFieldType.STRING, "finalFlyerDeprecatedUrl", true);
            table.addColumn(RealmFieldType.STRING, "finalFlyerUploadUrl", true);
            table.addColumn(RealmFieldType.STRING, "customImageState", true);
            table.addColumn(RealmFieldType.STRING, "customImageUrl", true);
            table.addColumn(RealmFieldType.STRING, "customImageUploadUrl", true);
            table.addColumn(RealmFieldType.BOOLEAN, "isCustomImageRemoved", false);
            table.addColumn(RealmFieldType.INTEGER, "customImageSignature", false);
            table.addColumn(RealmFieldType.STRING, "videoFinalLocalPath", true);
            table.addColumn(RealmFieldType.STRING, "videoFinalUrl", true);
            table.addColumn(RealmFieldType.STRING, "videoFinalUploadUrl", true);
            table.setPrimaryKey("");
            return table;
        }
        // An existing table may have been created differently; only validateTable checks it.
        return sharedRealm.getTable("class_Flyer");
    }

    /**
     * Checks an existing class_Flyer table against this model and returns its FlyerColumnInfo,
     * throwing RealmMigrationNeededException at the first mismatch. The order is: table present,
     * column count, a name-to-type map of all columns, the column info, no primary key, then for
     * each field its presence, type and nullability. The allowExtraColumns switch only affects the
     * count check.
     */
    public static FlyerColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        if (!sharedRealm.hasTable("class_Flyer")) {
            // A missing table is reported as a migration case; this method repairs nothing, and
            // initTable is the path that creates tables.
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "The 'Flyer' class is missing from the schema for this Realm.");
        }
        Table table = sharedRealm.getTable("class_Flyer");
        final long columnCount = table.getColumnCount();
        // Exactly 23 columns pass. Fewer always fail. More fail unless allowExtraColumns is set,
        // in which case they are only logged: 25 columns with the switch on give a debug line and
        // validation goes on, while with it off the exception names 25.
        if (columnCount != 23) {
            if (columnCount < 23) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field count is less than expected - expected 23 but was " + columnCount);
            }
            if (allowExtraColumns) {
                RealmLog.debug("Field count is more than expected - expected 23 but was %1$d", columnCount);
            } else {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field count is more than expected - expected 23 but was " + columnCount);
            }
        }
        // Maps each existing column name to its type, extra columns included, so the per-field
        // checks below can test presence and type by name.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the field checks; the nullability tests below use its positions, so each
        // test reads the column that the field's name actually maps to.
        final FlyerColumnInfo columnInfo = new FlyerColumnInfo(sharedRealm.getPath(), table);

        // The model declares no primary key, so a table that has one fails, and the message names
        // that column.
        if (table.hasPrimaryKey()) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Primary Key defined for field " + table.getColumnName(table.getPrimaryKey()) + " was removed.");
        }

        // Each field gets three checks in a fixed order: the name must exist, its type must match,
        // then its nullability must match. The type message names the Java type the field expects.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'id' in existing Realm file.");
        }
        // The setters write null into this column when given null, so it must be nullable; a
        // non-nullable string column fails with the message about @Required.
        if (!table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'id' is required. Either set @Required to field 'id' or migrate using RealmObjectSchema.setNullable().");
        }
        // eventId gets the same three string checks; each message names the field, so a failure
        // points at the exact column.
        if (!columnTypes.containsKey("eventId")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'eventId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("eventId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'eventId' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.eventIdIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'eventId' is required. Either set @Required to field 'eventId' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("designNumber")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'designNumber' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // INTEGER is the expected type for the int field; value ranges are not checked.
        if (columnTypes.get("designNumber") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'designNumber' in existing Realm file.");
        }
        // For primitives the test is reversed: a nullable column fails, since the int getter has
        // no way to return null.
        if (table.isColumnNullable(columnInfo.designNumberIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'designNumber' does support null values in the existing Realm file. Use corresponding boxed type for field 'designNumber' or migrate using RealmObjectSchema.setNullable().");
        }
        // The checks for the remaining string fields repeat the id pattern, so adding a string
        // field means adding one more such block here and raising the expected count.
        if (!columnTypes.containsKey("designSlug")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'designSlug' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("designSlug") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'designSlug' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.designSlugIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'designSlug' is required. Either set @Required to field 'designSlug' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("state")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'state' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("state") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'state' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.stateIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'state' is required. Either set @Required to field 'state' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("type")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'type' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("type") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'type' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.typeIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'type' is required. Either set @Required to field 'type' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("generatedFlyerLocalPath")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'generatedFlyerLocalPath' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("generatedFlyerLocalPath") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'generatedFlyerLocalPath' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.generatedFlyerLocalPathIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'generatedFlyerLocalPath' is required. Either set @Required to field 'generatedFlyerLocalPath' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("flyerPublicLocalPath")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'flyerPublicLocalPath' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("flyerPublicLocalPath") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'flyerPublicLocalPath' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.flyerPublicLocalPathIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'flyerPublicLocalPath' is required. Either set @Required to field 'flyerPublicLocalPath' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("customImageLocalPath")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'customImageLocalPath' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("customImageLocalPath") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'customImageLocalPath' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.customImageLocalPathIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'customImageLocalPath' is required. Either set @Required to field 'customImageLocalPath' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("customImageMimeType")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'customImageMimeType' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("customImageMimeType") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'customImageMimeType' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.customImageMimeTypeIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'customImageMimeType' is required. Either set @Required to field 'customImageMimeType' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("finalFlyerState")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'finalFlyerState' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("finalFlyerState") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'finalFlyerState' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.finalFlyerStateIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'finalFlyerState' is required. Either set @Required to field 'finalFlyerState' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("finalFlyerUrl")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'finalFlyerUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("finalFlyerUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'finalFlyerUrl' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.finalFlyerUrlIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'finalFlyerUrl' is required. Either set @Required to field 'finalFlyerUrl' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("finalFlyerThumbnailUrl")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'finalFlyerThumbnailUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("finalFlyerThumbnailUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'finalFlyerThumbnailUrl' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.finalFlyerThumbnailUrlIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'finalFlyerThumbnailUrl' is required. Either set @Required to field 'finalFlyerThumbnailUrl' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("finalFlyerDeprecatedUrl")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'finalFlyerDeprecatedUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("finalFlyerDeprecatedUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'finalFlyerDeprecatedUrl' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.finalFlyerDeprecatedUrlIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'finalFlyerDeprecatedUrl' is required. Either set @Required to field 'finalFlyerDeprecatedUrl' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("finalFlyerUploadUrl")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'finalFlyerUploadUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("finalFlyerUploadUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'finalFlyerUploadUrl' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.finalFlyerUploadUrlIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'finalFlyerUploadUrl' is required. Either set @Required to field 'finalFlyerUploadUrl' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("customImageState")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'customImageState' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("customImageState") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'customImageState' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.customImageStateIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'customImageState' is required. Either set @Required to field 'customImageState' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("customImageUrl")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'customImageUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("customImageUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'customImageUrl' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.customImageUrlIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'customImageUrl' is required. Either set @Required to field 'customImageUrl' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("customImageUploadUrl")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'customImageUploadUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("customImageUploadUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'customImageUploadUrl' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.customImageUploadUrlIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'customImageUploadUrl' is required. Either set @Required to field 'customImageUploadUrl' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("isCustomImageRemoved")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'isCustomImageRemoved' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // The boolean field must be stored as BOOLEAN; an INTEGER column of the same name is
        // rejected.
        if (columnTypes.get("isCustomImageRemoved") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'boolean' for field 'isCustomImageRemoved' in existing Realm file.");
        }
        // The boolean column must not be nullable, for the same reason as designNumber: getBoolean
        // feeds a primitive return value.
        if (table.isColumnNullable(columnInfo.isCustomImageRemovedIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'isCustomImageRemoved' does support null values in the existing Realm file. Use corresponding boxed type for field 'isCustomImageRemoved' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("customImageSignature")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'customImageSignature' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // The long field maps to INTEGER, the same storage type as the int field.
        if (columnTypes.get("customImageSignature") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'long' for field 'customImageSignature' in existing Realm file.");
        }
        // Like the other two primitives, this column must be non-nullable.
        if (table.isColumnNullable(columnInfo.customImageSignatureIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'customImageSignature' does support null values in the existing Realm file. Use corresponding boxed type for field 'customImageSignature' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("videoFinalLocalPath")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'videoFinalLocalPath' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("videoFinalLocalPath") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'videoFinalLocalPath' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.videoFinalLocalPathIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'videoFinalLocalPath' is required. Either set @Required to field 'videoFinalLocalPath' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("videoFinalUrl")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'videoFinalUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("videoFinalUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'videoFinalUrl' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.videoFinalUrlIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'videoFinalUrl' is required. Either set @Required to field 'videoFinalUrl' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("videoFinalUploadUrl")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'videoFinalUploadUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("videoFinalUploadUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'videoFinalUploadUrl' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.videoFinalUploadUrlIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'videoFinalUploadUrl' is required. Either set @Required to field 'videoFinalUploadUrl' or migrate using RealmObjectSchema.setNullable().");
        }
        // Reached only when all 23 fields pass; the returned object is the one whose positions the
        // nullability tests used.
        return columnInfo;
    }

    /**
     * The table name is the class name with a class_ prefix, the same string that initTable and
     * validateTable use.
     */
    public static String getTableName() {
        return "class_Flyer";
    }

    /**
     * Returns the shared unmodifiable list, not a copy; any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Adds a new managed Flyer to realm and fills it from the keys present in json. Absent keys
     * leave the new row's values as they are; a present JSON null clears a string field but throws
     * IllegalArgumentException for the three primitive fields. Because the row exists before any
     * key is read, an exception on a later key leaves the row with only the earlier keys applied.
     */
    @SuppressWarnings("cast")
    public static Flyer createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // No fields are excluded, so the object is created with an empty exclude list.
        final List<String> excludeFields = Collections.<String> emptyList();
        // The second argument is true here, while copy passes false. The object returned is
        // already a finished proxy, so the setters below write to its row directly.
        Flyer obj = realm.createObjectInternal(Flyer.class, true, excludeFields);
        // has is true even when the value is JSON null, so isNull is needed to tell the two apart:
        // {"id":null} stores a null id, while leaving id out keeps the row's value.
        if (json.has("id")) {
            if (json.isNull("id")) {
                ((FlyerRealmProxyInterface) obj).realmSet$id(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$id((String) json.getString("id"));
            }
        }
        // getString turns non-string values into their text, so a number 12 under eventId is
        // stored as "12".
        if (json.has("eventId")) {
            if (json.isNull("eventId")) {
                ((FlyerRealmProxyInterface) obj).realmSet$eventId(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$eventId((String) json.getString("eventId"));
            }
        }
        // getInt coerces numbers and numeric strings, truncating 3.9 to 3, and throws
        // JSONException for anything else.
        if (json.has("designNumber")) {
            if (json.isNull("designNumber")) {
                // Null cannot go into an int field, so the import stops here with an exception
                // instead of storing 0.
                throw new IllegalArgumentException("Trying to set non-nullable field 'designNumber' to null.");
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$designNumber((int) json.getInt("designNumber"));
            }
        }
        if (json.has("designSlug")) {
            if (json.isNull("designSlug")) {
                ((FlyerRealmProxyInterface) obj).realmSet$designSlug(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$designSlug((String) json.getString("designSlug"));
            }
        }
        if (json.has("state")) {
            if (json.isNull("state")) {
                ((FlyerRealmProxyInterface) obj).realmSet$state(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$state((String) json.getString("state"));
            }
        }
        if (json.has("type")) {
            if (json.isNull("type")) {
                ((FlyerRealmProxyInterface) obj).realmSet$type(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$type((String) json.getString("type"));
            }
        }
        if (json.has("generatedFlyerLocalPath")) {
            if (json.isNull("generatedFlyerLocalPath")) {
                ((FlyerRealmProxyInterface) obj).realmSet$generatedFlyerLocalPath(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$generatedFlyerLocalPath((String) json.getString("generatedFlyerLocalPath"));
            }
        }
        if (json.has("flyerPublicLocalPath")) {
            if (json.isNull("flyerPublicLocalPath")) {
                ((FlyerRealmProxyInterface) obj).realmSet$flyerPublicLocalPath(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$flyerPublicLocalPath((String) json.getString("flyerPublicLocalPath"));
            }
        }
        if (json.has("customImageLocalPath")) {
            if (json.isNull("customImageLocalPath")) {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageLocalPath(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageLocalPath((String) json.getString("customImageLocalPath"));
            }
        }
        if (json.has("customImageMimeType")) {
            if (json.isNull("customImageMimeType")) {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageMimeType(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageMimeType((String) json.getString("customImageMimeType"));
            }
        }
        if (json.has("finalFlyerState")) {
            if (json.isNull("finalFlyerState")) {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerState(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerState((String) json.getString("finalFlyerState"));
            }
        }
        if (json.has("finalFlyerUrl")) {
            if (json.isNull("finalFlyerUrl")) {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerUrl(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerUrl((String) json.getString("finalFlyerUrl"));
            }
        }
        if (json.has("finalFlyerThumbnailUrl")) {
            if (json.isNull("finalFlyerThumbnailUrl")) {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerThumbnailUrl(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerThumbnailUrl((String) json.getString("finalFlyerThumbnailUrl"));
            }
        }
        if (json.has("finalFlyerDeprecatedUrl")) {
            if (json.isNull("finalFlyerDeprecatedUrl")) {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerDeprecatedUrl(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerDeprecatedUrl((String) json.getString("finalFlyerDeprecatedUrl"));
            }
        }
        if (json.has("finalFlyerUploadUrl")) {
            if (json.isNull("finalFlyerUploadUrl")) {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerUploadUrl(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerUploadUrl((String) json.getString("finalFlyerUploadUrl"));
            }
        }
        if (json.has("customImageState")) {
            if (json.isNull("customImageState")) {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageState(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageState((String) json.getString("customImageState"));
            }
        }
        if (json.has("customImageUrl")) {
            if (json.isNull("customImageUrl")) {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageUrl(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageUrl((String) json.getString("customImageUrl"));
            }
        }
        if (json.has("customImageUploadUrl")) {
            if (json.isNull("customImageUploadUrl")) {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageUploadUrl(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageUploadUrl((String) json.getString("customImageUploadUrl"));
            }
        }
        // getBoolean accepts true and false, and also the strings "true" and "false" in any case;
        // other values throw JSONException.
        if (json.has("isCustomImageRemoved")) {
            if (json.isNull("isCustomImageRemoved")) {
                // As with designNumber, a JSON null for this primitive ends the import rather than
                // being turned into false.
                throw new IllegalArgumentException("Trying to set non-nullable field 'isCustomImageRemoved' to null.");
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$isCustomImageRemoved((boolean) json.getBoolean("isCustomImageRemoved"));
            }
        }
        // getLong keeps the full 64-bit range for this field, where designNumber would be narrowed
        // to int.
        if (json.has("customImageSignature")) {
            if (json.isNull("customImageSignature")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'customImageSignature' to null.");
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$customImageSignature((long) json.getLong("customImageSignature"));
            }
        }
        if (json.has("videoFinalLocalPath")) {
            if (json.isNull("videoFinalLocalPath")) {
                ((FlyerRealmProxyInterface) obj).realmSet$videoFinalLocalPath(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$videoFinalLocalPath((String) json.getString("videoFinalLocalPath"));
            }
        }
        if (json.has("videoFinalUrl")) {
            if (json.isNull("videoFinalUrl")) {
                ((FlyerRealmProxyInterface) obj).realmSet$videoFinalUrl(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$videoFinalUrl((String) json.getString("videoFinalUrl"));
            }
        }
        if (json.has("videoFinalUploadUrl")) {
            if (json.isNull("videoFinalUploadUrl")) {
                ((FlyerRealmProxyInterface) obj).realmSet$videoFinalUploadUrl(null);
            } else {
                ((FlyerRealmProxyInterface) obj).realmSet$videoFinalUploadUrl((String) json.getString("videoFinalUploadUrl"));
            }
        }
        // The managed proxy is returned, not a plain Flyer.
        return obj;
    }

    /**
     * Reads one JSON object from reader into a plain Flyer and only then copies it into realm with
     * copyToRealm. Fields are taken in stream order, unknown names are skipped, absent names keep
     * Flyer's own defaults, and a repeated name overwrites the earlier value. An exception part
     * way through leaves nothing in realm, since no managed object exists until the last step.
     */
    @SuppressWarnings("cast")
    public static Flyer createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // The setters on this plain object are Flyer's own, so nothing touches the Realm while
        // parsing.
        Flyer obj = new Flyer();
        // The reader must be positioned at an object; beginObject throws if the next token is
        // anything else.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // peek looks at the next token without consuming it. A NULL is then consumed with
                // skipValue, so the reader stays in step, before null is stored.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$id(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$id((String) reader.nextString());
                }
            } else if (name.equals("eventId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$eventId(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$eventId((String) reader.nextString());
                }
            } else if (name.equals("designNumber")) {
                // JSON null is not allowed for the int field, unlike for the string fields above
                // it.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    // The null token is consumed before the throw, but the exception ends the
                    // parse anyway, leaving the rest of the object unread.
                    throw new IllegalArgumentException("Trying to set non-nullable field 'designNumber' to null.");
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$designNumber((int) reader.nextInt());
                }
            } else if (name.equals("designSlug")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$designSlug(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$designSlug((String) reader.nextString());
                }
            } else if (name.equals("state")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$state(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$state((String) reader.nextString());
                }
            } else if (name.equals("type")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$type(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$type((String) reader.nextString());
                }
            } else if (name.equals("generatedFlyerLocalPath")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$generatedFlyerLocalPath(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$generatedFlyerLocalPath((String) reader.nextString());
                }
            } else if (name.equals("flyerPublicLocalPath")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$flyerPublicLocalPath(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$flyerPublicLocalPath((String) reader.nextString());
                }
            } else if (name.equals("customImageLocalPath")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageLocalPath(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageLocalPath((String) reader.nextString());
                }
            } else if (name.equals("customImageMimeType")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageMimeType(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageMimeType((String) reader.nextString());
                }
            } else if (name.equals("finalFlyerState")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerState(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerState((String) reader.nextString());
                }
            } else if (name.equals("finalFlyerUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerUrl(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerUrl((String) reader.nextString());
                }
            } else if (name.equals("finalFlyerThumbnailUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerThumbnailUrl(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerThumbnailUrl((String) reader.nextString());
                }
            } else if (name.equals("finalFlyerDeprecatedUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerDeprecatedUrl(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerDeprecatedUrl((String) reader.nextString());
                }
            } else if (name.equals("finalFlyerUploadUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerUploadUrl(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$finalFlyerUploadUrl((String) reader.nextString());
                }
            } else if (name.equals("customImageState")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageState(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageState((String) reader.nextString());
                }
            } else if (name.equals("customImageUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageUrl(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageUrl((String) reader.nextString());
                }
            } else if (name.equals("customImageUploadUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageUploadUrl(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageUploadUrl((String) reader.nextString());
                }
            } else if (name.equals("isCustomImageRemoved")) {
                // Same refusal for the boolean field; nextBoolean below throws if the token is not
                // a literal true or false.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isCustomImageRemoved' to null.");
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$isCustomImageRemoved((boolean) reader.nextBoolean());
                }
            } else if (name.equals("customImageSignature")) {
                // Same refusal for the long field; nextLong reads the full 64-bit range.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'customImageSignature' to null.");
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$customImageSignature((long) reader.nextLong());
                }
            } else if (name.equals("videoFinalLocalPath")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$videoFinalLocalPath(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$videoFinalLocalPath((String) reader.nextString());
                }
            } else if (name.equals("videoFinalUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$videoFinalUrl(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$videoFinalUrl((String) reader.nextString());
                }
            } else if (name.equals("videoFinalUploadUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((FlyerRealmProxyInterface) obj).realmSet$videoFinalUploadUrl(null);
                } else {
                    ((FlyerRealmProxyInterface) obj).realmSet$videoFinalUploadUrl((String) reader.nextString());
                }
            } else {
                // Names not among the 23 fields are skipped together with their whole value,
                // including nested objects or arrays.
                reader.skipValue();
            }
        }
        // endObject requires that every name in the object has been consumed, which the loop
        // ensures.
        reader.endObject();
        // copyToRealm turns the plain Flyer into a managed row and returns the managed object.
        return realm.copyToRealm(obj);
    }

    /**
     * Returns a Flyer managed by realm for object. A proxy bound to a Realm on another thread is
     * refused with IllegalArgumentException, and a proxy already in a Realm with the same path is
     * returned as it is. Otherwise cache is consulted so that one source object maps to one
     * managed copy, and copy does the work on a miss.
     */
    public static Flyer copyOrUpdate(Realm realm, Flyer object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy objectProxy = (RealmObjectProxy) object;
            if (objectProxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = objectProxy.realmGet$proxyState().getRealm$realm();
                // Thread ids are compared before paths, so a proxy from the same file but another
                // thread is rejected rather than returned.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                            " threads cannot be copied into this Realm instance.");
                }
            }
        }
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy objectProxy = (RealmObjectProxy) object;
            if (objectProxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = objectProxy.realmGet$proxyState().getRealm$realm();
                // The same path means the same file, so no copy is made and the caller gets back
                // the very object it passed in.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // cache maps source objects to the copies already made in this run; a hit returns that
        // copy without creating a row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (Flyer)cachedRealmObject;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new managed Flyer and copies all 23 fields from newObject through its realmGet$
     * accessors. newObject may be a plain Flyer or a proxy from another Realm; for a proxy, each
     * read goes to that proxy's own row.
     */
    public static Flyer copy(Realm realm, Flyer newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (Flyer) cachedRealmObject;
        } else {
            // The false argument differs from the true used by createOrUpdateUsingJsonObject; no
            // fields are excluded.
            Flyer realmObject = realm.createObjectInternal(Flyer.class, false, Collections.<String>emptyList());
            // The mapping is recorded before the fields are filled, so the same source met again
            // in this run returns this object instead of getting a second row.
            cache.put(newObject, (RealmObjectProxy) realmObject);
            FlyerRealmProxyInterface realmObjectSource = (FlyerRealmProxyInterface) newObject;
            FlyerRealmProxyInterface realmObjectCopy = (FlyerRealmProxyInterface) realmObject;
            // Each setter runs on a finished proxy, so it writes straight to the new row, and null
            // strings become null cells.
            realmObjectCopy.realmSet$id(realmObjectSource.realmGet$id());
            realmObjectCopy.realmSet$eventId(realmObjectSource.realmGet$eventId());
            // Primitive values pass through unchanged; designNumber stays within int range because
            // both sides use int.
            realmObjectCopy.realmSet$designNumber(realmObjectSource.realmGet$designNumber());
            realmObjectCopy.realmSet$designSlug(realmObjectSource.realmGet$designSlug());
            realmObjectCopy.realmSet$state(realmObjectSource.realmGet$state());
            realmObjectCopy.realmSet$type(realmObjectSource.realmGet$type());
            realmObjectCopy.realmSet$generatedFlyerLocalPath(realmObjectSource.realmGet$generatedFlyerLocalPath());
            realmObjectCopy.realmSet$flyerPublicLocalPath(realmObjectSource.realmGet$flyerPublicLocalPath());
            realmObjectCopy.realmSet$customImageLocalPath(realmObjectSource.realmGet$customImageLocalPath());
            realmObjectCopy.realmSet$customImageMimeType(realmObjectSource.realmGet$customImageMimeType());
            realmObjectCopy.realmSet$finalFlyerState(realmObjectSource.realmGet$finalFlyerState());
            realmObjectCopy.realmSet$finalFlyerUrl(realmObjectSource.realmGet$finalFlyerUrl());
            realmObjectCopy.realmSet$finalFlyerThumbnailUrl(realmObjectSource.realmGet$finalFlyerThumbnailUrl());
            realmObjectCopy.realmSet$finalFlyerDeprecatedUrl(realmObjectSource.realmGet$finalFlyerDeprecatedUrl());
            realmObjectCopy.realmSet$finalFlyerUploadUrl(realmObjectSource.realmGet$finalFlyerUploadUrl());
            realmObjectCopy.realmSet$customImageState(realmObjectSource.realmGet$customImageState());
            realmObjectCopy.realmSet$customImageUrl(realmObjectSource.realmGet$customImageUrl());
            realmObjectCopy.realmSet$customImageUploadUrl(realmObjectSource.realmGet$customImageUploadUrl());
            realmObjectCopy.realmSet$isCustomImageRemoved(realmObjectSource.realmGet$isCustomImageRemoved());
            realmObjectCopy.realmSet$customImageSignature(realmObjectSource.realmGet$customImageSignature());
            realmObjectCopy.realmSet$videoFinalLocalPath(realmObjectSource.realmGet$videoFinalLocalPath());
            realmObjectCopy.realmSet$videoFinalUrl(realmObjectSource.realmGet$videoFinalUrl());
            realmObjectCopy.realmSet$videoFinalUploadUrl(realmObjectSource.realmGet$videoFinalUploadUrl());
            return realmObject;
        }
    }

    /**
     * Appends one row for object and returns its row index. A proxy already in a Realm with the
     * same path is not inserted; its existing row index is returned instead. Null strings are not
     * written at all, so those cells keep whatever nativeAddEmptyRow gave them, while the three
     * primitive fields are always written.
     */
    public static long insert(Realm realm, Flyer object, Map<RealmModel, Long> cache) {
        // All three conditions are needed: a plain Flyer has no proxy state to test, and a proxy
        // may be detached from any Realm or may belong to a different file.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex();
        }
        // The table and column info are looked up through realm, so the positions match this
        // Realm's file even when object came from another one.
        Table table = realm.getTable(Flyer.class);
        // Field writes use this native pointer with static Table calls instead of going through a
        // Row object.
        long tableNativePtr = table.getNativeTablePointer();
        FlyerColumnInfo columnInfo = (FlyerColumnInfo) realm.schema.getColumnInfo(Flyer.class);
        // Adds exactly one row; the returned number is its index, used for every write below.
        long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
        // The row index is cached before any field is written, so callers that meet this object
        // again in the same run can reuse the row.
        cache.put(object, rowIndex);
        String realmGet$id = ((FlyerRealmProxyInterface)object).realmGet$id();
        // A null string is simply skipped; no nativeSetNull call is made here.
        if (realmGet$id != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.idIndex, rowIndex, realmGet$id, false);
        }
        String realmGet$eventId = ((FlyerRealmProxyInterface)object).realmGet$eventId();
        if (realmGet$eventId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.eventIdIndex, rowIndex, realmGet$eventId, false);
        }
        // Primitives have no null case and are always written. The trailing false is the flag that
        // the construction-time setters pass as true.
        Table.nativeSetLong(tableNativePtr, columnInfo.designNumberIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$designNumber(), false);
        String realmGet$designSlug = ((FlyerRealmProxyInterface)object).realmGet$designSlug();
        if (realmGet$designSlug != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.designSlugIndex, rowIndex, realmGet$designSlug, false);
        }
        String realmGet$state = ((FlyerRealmProxyInterface)object).realmGet$state();
        if (realmGet$state != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.stateIndex, rowIndex, realmGet$state, false);
        }
        String realmGet$type = ((FlyerRealmProxyInterface)object).realmGet$type();
        if (realmGet$type != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.typeIndex, rowIndex, realmGet$type, false);
        }
        String realmGet$generatedFlyerLocalPath = ((FlyerRealmProxyInterface)object).realmGet$generatedFlyerLocalPath();
        if (realmGet$generatedFlyerLocalPath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.generatedFlyerLocalPathIndex, rowIndex, realmGet$generatedFlyerLocalPath, false);
        }
        String realmGet$flyerPublicLocalPath = ((FlyerRealmProxyInterface)object).realmGet$flyerPublicLocalPath();
        if (realmGet$flyerPublicLocalPath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.flyerPublicLocalPathIndex, rowIndex, realmGet$flyerPublicLocalPath, false);
        }
        String realmGet$customImageLocalPath = ((FlyerRealmProxyInterface)object).realmGet$customImageLocalPath();
        if (realmGet$customImageLocalPath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageLocalPathIndex, rowIndex, realmGet$customImageLocalPath, false);
        }
        String realmGet$customImageMimeType = ((FlyerRealmProxyInterface)object).realmGet$customImageMimeType();
        if (realmGet$customImageMimeType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageMimeTypeIndex, rowIndex, realmGet$customImageMimeType, false);
        }
        String realmGet$finalFlyerState = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerState();
        if (realmGet$finalFlyerState != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerStateIndex, rowIndex, realmGet$finalFlyerState, false);
        }
        String realmGet$finalFlyerUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerUrl();
        if (realmGet$finalFlyerUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerUrlIndex, rowIndex, realmGet$finalFlyerUrl, false);
        }
        String realmGet$finalFlyerThumbnailUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerThumbnailUrl();
        if (realmGet$finalFlyerThumbnailUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerThumbnailUrlIndex, rowIndex, realmGet$finalFlyerThumbnailUrl, false);
        }
        String realmGet$finalFlyerDeprecatedUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerDeprecatedUrl();
        if (realmGet$finalFlyerDeprecatedUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerDeprecatedUrlIndex, rowIndex, realmGet$finalFlyerDeprecatedUrl, false);
        }
        String realmGet$finalFlyerUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerUploadUrl();
        if (realmGet$finalFlyerUploadUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerUploadUrlIndex, rowIndex, realmGet$finalFlyerUploadUrl, false);
        }
        String realmGet$customImageState = ((FlyerRealmProxyInterface)object).realmGet$customImageState();
        if (realmGet$customImageState != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageStateIndex, rowIndex, realmGet$customImageState, false);
        }
        String realmGet$customImageUrl = ((FlyerRealmProxyInterface)object).realmGet$customImageUrl();
        if (realmGet$customImageUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageUrlIndex, rowIndex, realmGet$customImageUrl, false);
        }
        String realmGet$customImageUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$customImageUploadUrl();
        if (realmGet$customImageUploadUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageUploadUrlIndex, rowIndex, realmGet$customImageUploadUrl, false);
        }
        // The boolean and long fields are written unconditionally, next to each other, like
        // designNumber above.
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isCustomImageRemovedIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$isCustomImageRemoved(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.customImageSignatureIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$customImageSignature(), false);
        String realmGet$videoFinalLocalPath = ((FlyerRealmProxyInterface)object).realmGet$videoFinalLocalPath();
        if (realmGet$videoFinalLocalPath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.videoFinalLocalPathIndex, rowIndex, realmGet$videoFinalLocalPath, false);
        }
        String realmGet$videoFinalUrl = ((FlyerRealmProxyInterface)object).realmGet$videoFinalUrl();
        if (realmGet$videoFinalUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.videoFinalUrlIndex, rowIndex, realmGet$videoFinalUrl, false);
        }
        String realmGet$videoFinalUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$videoFinalUploadUrl();
        if (realmGet$videoFinalUploadUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.videoFinalUploadUrlIndex, rowIndex, realmGet$videoFinalUploadUrl, false);
        }
        // Returns the index of the newly appended row; the shortcut at the top returns the index
        // of an existing row instead.
        return rowIndex;
    }

    /**
     * Appends a row for each Flyer from objects, sharing one table pointer and one column-info
     * lookup across all of them. An object already in cache is skipped entirely, so a Flyer that
     * appears twice is written once. A proxy already in a Realm with the same path is mapped to
     * its existing row instead of being copied. Field handling matches the single-object insert,
     * including skipping null strings.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Flyer.class);
        long tableNativePtr = table.getNativeTablePointer();
        FlyerColumnInfo columnInfo = (FlyerColumnInfo) realm.schema.getColumnInfo(Flyer.class);
        Flyer object = null;
        while (objects.hasNext()) {
            // The cast throws ClassCastException if the iterator yields another model class.
            object = (Flyer) objects.next();
            // cache is shared with the caller, so entries it filled beforehand also stop those
            // objects from being written.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // The existing row index is cached, and the loop moves on without writing
                    // anything.
                    cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                // Each new object gets its own appended row, and that row's index goes into cache
                // before its fields are set.
                long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
                cache.put(object, rowIndex);
                String realmGet$id = ((FlyerRealmProxyInterface)object).realmGet$id();
                if (realmGet$id != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.idIndex, rowIndex, realmGet$id, false);
                }
                String realmGet$eventId = ((FlyerRealmProxyInterface)object).realmGet$eventId();
                if (realmGet$eventId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.eventIdIndex, rowIndex, realmGet$eventId, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.designNumberIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$designNumber(), false);
                String realmGet$designSlug = ((FlyerRealmProxyInterface)object).realmGet$designSlug();
                if (realmGet$designSlug != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.designSlugIndex, rowIndex, realmGet$designSlug, false);
                }
                String realmGet$state = ((FlyerRealmProxyInterface)object).realmGet$state();
                if (realmGet$state != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.stateIndex, rowIndex, realmGet$state, false);
                }
                String realmGet$type = ((FlyerRealmProxyInterface)object).realmGet$type();
                if (realmGet$type != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.typeIndex, rowIndex, realmGet$type, false);
                }
                String realmGet$generatedFlyerLocalPath = ((FlyerRealmProxyInterface)object).realmGet$generatedFlyerLocalPath();
                if (realmGet$generatedFlyerLocalPath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.generatedFlyerLocalPathIndex, rowIndex, realmGet$generatedFlyerLocalPath, false);
                }
                String realmGet$flyerPublicLocalPath = ((FlyerRealmProxyInterface)object).realmGet$flyerPublicLocalPath();
                if (realmGet$flyerPublicLocalPath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.flyerPublicLocalPathIndex, rowIndex, realmGet$flyerPublicLocalPath, false);
                }
                String realmGet$customImageLocalPath = ((FlyerRealmProxyInterface)object).realmGet$customImageLocalPath();
                if (realmGet$customImageLocalPath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageLocalPathIndex, rowIndex, realmGet$customImageLocalPath, false);
                }
                String realmGet$customImageMimeType = ((FlyerRealmProxyInterface)object).realmGet$customImageMimeType();
                if (realmGet$customImageMimeType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageMimeTypeIndex, rowIndex, realmGet$customImageMimeType, false);
                }
                String realmGet$finalFlyerState = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerState();
                if (realmGet$finalFlyerState != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerStateIndex, rowIndex, realmGet$finalFlyerState, false);
                }
                String realmGet$finalFlyerUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerUrl();
                if (realmGet$finalFlyerUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerUrlIndex, rowIndex, realmGet$finalFlyerUrl, false);
                }
                String realmGet$finalFlyerThumbnailUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerThumbnailUrl();
                if (realmGet$finalFlyerThumbnailUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerThumbnailUrlIndex, rowIndex, realmGet$finalFlyerThumbnailUrl, false);
                }
                String realmGet$finalFlyerDeprecatedUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerDeprecatedUrl();
                if (realmGet$finalFlyerDeprecatedUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerDeprecatedUrlIndex, rowIndex, realmGet$finalFlyerDeprecatedUrl, false);
                }
                String realmGet$finalFlyerUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerUploadUrl();
                if (realmGet$finalFlyerUploadUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerUploadUrlIndex, rowIndex, realmGet$finalFlyerUploadUrl, false);
                }
                String realmGet$customImageState = ((FlyerRealmProxyInterface)object).realmGet$customImageState();
                if (realmGet$customImageState != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageStateIndex, rowIndex, realmGet$customImageState, false);
                }
                String realmGet$customImageUrl = ((FlyerRealmProxyInterface)object).realmGet$customImageUrl();
                if (realmGet$customImageUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageUrlIndex, rowIndex, realmGet$customImageUrl, false);
                }
                String realmGet$customImageUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$customImageUploadUrl();
                if (realmGet$customImageUploadUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageUploadUrlIndex, rowIndex, realmGet$customImageUploadUrl, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isCustomImageRemovedIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$isCustomImageRemoved(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.customImageSignatureIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$customImageSignature(), false);
                String realmGet$videoFinalLocalPath = ((FlyerRealmProxyInterface)object).realmGet$videoFinalLocalPath();
                if (realmGet$videoFinalLocalPath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.videoFinalLocalPathIndex, rowIndex, realmGet$videoFinalLocalPath, false);
                }
                String realmGet$videoFinalUrl = ((FlyerRealmProxyInterface)object).realmGet$videoFinalUrl();
                if (realmGet$videoFinalUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.videoFinalUrlIndex, rowIndex, realmGet$videoFinalUrl, false);
                }
                String realmGet$videoFinalUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$videoFinalUploadUrl();
                if (realmGet$videoFinalUploadUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.videoFinalUploadUrlIndex, rowIndex, realmGet$videoFinalUploadUrl, false);
                }
            }
        }
    }

    /**
     * Follows the same flow as insert for one object, including returning the existing row index
     * for a same-path proxy, but null strings are written out with nativeSetNull instead of being
     * skipped. It appends a new row each time; nothing here searches for an existing row to
     * update.
     */
    public static long insertOrUpdate(Realm realm, Flyer object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(Flyer.class);
        long tableNativePtr = table.getNativeTablePointer();
        FlyerColumnInfo columnInfo = (FlyerColumnInfo) realm.schema.getColumnInfo(Flyer.class);
        long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
        cache.put(object, rowIndex);
        String realmGet$id = ((FlyerRealmProxyInterface)object).realmGet$id();
        if (realmGet$id != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.idIndex, rowIndex, realmGet$id, false);
        } else {
            // The explicit null write sets the cell whatever nativeAddEmptyRow left there; these
            // null writes are the only difference from insert.
            Table.nativeSetNull(tableNativePtr, columnInfo.idIndex, rowIndex, false);
        }
        String realmGet$eventId = ((FlyerRealmProxyInterface)object).realmGet$eventId();
        if (realmGet$eventId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.eventIdIndex, rowIndex, realmGet$eventId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.eventIdIndex, rowIndex, false);
        }
        // Primitive fields are written exactly as in insert, with no null alternative.
        Table.nativeSetLong(tableNativePtr, columnInfo.designNumberIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$designNumber(), false);
        String realmGet$designSlug = ((FlyerRealmProxyInterface)object).realmGet$designSlug();
        if (realmGet$designSlug != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.designSlugIndex, rowIndex, realmGet$designSlug, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.designSlugIndex, rowIndex, false);
        }
        String realmGet$state = ((FlyerRealmProxyInterface)object).realmGet$state();
        if (realmGet$state != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.stateIndex, rowIndex, realmGet$state, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.stateIndex, rowIndex, false);
        }
        String realmGet$type = ((FlyerRealmProxyInterface)object).realmGet$type();
        if (realmGet$type != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.typeIndex, rowIndex, realmGet$type, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.typeIndex, rowIndex, false);
        }
        String realmGet$generatedFlyerLocalPath = ((FlyerRealmProxyInterface)object).realmGet$generatedFlyerLocalPath();
        if (realmGet$generatedFlyerLocalPath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.generatedFlyerLocalPathIndex, rowIndex, realmGet$generatedFlyerLocalPath, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.generatedFlyerLocalPathIndex, rowIndex, false);
        }
        String realmGet$flyerPublicLocalPath = ((FlyerRealmProxyInterface)object).realmGet$flyerPublicLocalPath();
        if (realmGet$flyerPublicLocalPath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.flyerPublicLocalPathIndex, rowIndex, realmGet$flyerPublicLocalPath, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.flyerPublicLocalPathIndex, rowIndex, false);
        }
        String realmGet$customImageLocalPath = ((FlyerRealmProxyInterface)object).realmGet$customImageLocalPath();
        if (realmGet$customImageLocalPath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageLocalPathIndex, rowIndex, realmGet$customImageLocalPath, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.customImageLocalPathIndex, rowIndex, false);
        }
        String realmGet$customImageMimeType = ((FlyerRealmProxyInterface)object).realmGet$customImageMimeType();
        if (realmGet$customImageMimeType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageMimeTypeIndex, rowIndex, realmGet$customImageMimeType, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.customImageMimeTypeIndex, rowIndex, false);
        }
        String realmGet$finalFlyerState = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerState();
        if (realmGet$finalFlyerState != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerStateIndex, rowIndex, realmGet$finalFlyerState, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerStateIndex, rowIndex, false);
        }
        String realmGet$finalFlyerUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerUrl();
        if (realmGet$finalFlyerUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerUrlIndex, rowIndex, realmGet$finalFlyerUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerUrlIndex, rowIndex, false);
        }
        String realmGet$finalFlyerThumbnailUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerThumbnailUrl();
        if (realmGet$finalFlyerThumbnailUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerThumbnailUrlIndex, rowIndex, realmGet$finalFlyerThumbnailUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerThumbnailUrlIndex, rowIndex, false);
        }
        String realmGet$finalFlyerDeprecatedUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerDeprecatedUrl();
        if (realmGet$finalFlyerDeprecatedUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerDeprecatedUrlIndex, rowIndex, realmGet$finalFlyerDeprecatedUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerDeprecatedUrlIndex, rowIndex, false);
        }
        String realmGet$finalFlyerUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerUploadUrl();
        if (realmGet$finalFlyerUploadUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerUploadUrlIndex, rowIndex, realmGet$finalFlyerUploadUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerUploadUrlIndex, rowIndex, false);
        }
        String realmGet$customImageState = ((FlyerRealmProxyInterface)object).realmGet$customImageState();
        if (realmGet$customImageState != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageStateIndex, rowIndex, realmGet$customImageState, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.customImageStateIndex, rowIndex, false);
        }
        String realmGet$customImageUrl = ((FlyerRealmProxyInterface)object).realmGet$customImageUrl();
        if (realmGet$customImageUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageUrlIndex, rowIndex, realmGet$customImageUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.customImageUrlIndex, rowIndex, false);
        }
        String realmGet$customImageUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$customImageUploadUrl();
        if (realmGet$customImageUploadUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.customImageUploadUrlIndex, rowIndex, realmGet$customImageUploadUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.customImageUploadUrlIndex, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isCustomImageRemovedIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$isCustomImageRemoved(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.customImageSignatureIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$customImageSignature(), false);
        String realmGet$videoFinalLocalPath = ((FlyerRealmProxyInterface)object).realmGet$videoFinalLocalPath();
        if (realmGet$videoFinalLocalPath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.videoFinalLocalPathIndex, rowIndex, realmGet$videoFinalLocalPath, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.videoFinalLocalPathIndex, rowIndex, false);
        }
        String realmGet$videoFinalUrl = ((FlyerRealmProxyInterface)object).realmGet$videoFinalUrl();
        if (realmGet$videoFinalUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.videoFinalUrlIndex, rowIndex, realmGet$videoFinalUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.videoFinalUrlIndex, rowIndex, false);
        }
        String realmGet$videoFinalUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$videoFinalUploadUrl();
        if (realmGet$videoFinalUploadUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.videoFinalUploadUrlIndex, rowIndex, realmGet$videoFinalUploadUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.videoFinalUploadUrlIndex, rowIndex, false);
        }
        // Returns the new row's index, which is also the value stored in cache for object.
        return rowIndex;
    }

    /**
     * Bulk form of insertOrUpdate. It combines the cache and same-path handling of the bulk insert
     * with the explicit null writes of the single-object insertOrUpdate.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Flyer.class);
        long tableNativePtr = table.getNativeTablePointer();
        FlyerColumnInfo columnInfo = (FlyerColumnInfo) realm.schema.getColumnInfo(Flyer.class);
        Flyer object = null;
        while (objects.hasNext()) {
            object = (Flyer) objects.next();
            // Objects already in cache, including ones met earlier in this same loop, are skipped
            // with no write.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // A same-file proxy is recorded under its own row index and nothing is
                    // written.
                    cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
                cache.put(object, rowIndex);
                String realmGet$id = ((FlyerRealmProxyInterface)object).realmGet$id();
                if (realmGet$id != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.idIndex, rowIndex, realmGet$id, false);
                } else {
                    // Null strings become explicit null cells here, as in the single-object form.
                    Table.nativeSetNull(tableNativePtr, columnInfo.idIndex, rowIndex, false);
                }
                String realmGet$eventId = ((FlyerRealmProxyInterface)object).realmGet$eventId();
                if (realmGet$eventId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.eventIdIndex, rowIndex, realmGet$eventId, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.eventIdIndex, rowIndex, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.designNumberIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$designNumber(), false);
                String realmGet$designSlug = ((FlyerRealmProxyInterface)object).realmGet$designSlug();
                if (realmGet$designSlug != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.designSlugIndex, rowIndex, realmGet$designSlug, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.designSlugIndex, rowIndex, false);
                }
                String realmGet$state = ((FlyerRealmProxyInterface)object).realmGet$state();
                if (realmGet$state != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.stateIndex, rowIndex, realmGet$state, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.stateIndex, rowIndex, false);
                }
                String realmGet$type = ((FlyerRealmProxyInterface)object).realmGet$type();
                if (realmGet$type != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.typeIndex, rowIndex, realmGet$type, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.typeIndex, rowIndex, false);
                }
                String realmGet$generatedFlyerLocalPath = ((FlyerRealmProxyInterface)object).realmGet$generatedFlyerLocalPath();
                if (realmGet$generatedFlyerLocalPath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.generatedFlyerLocalPathIndex, rowIndex, realmGet$generatedFlyerLocalPath, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.generatedFlyerLocalPathIndex, rowIndex, false);
                }
                String realmGet$flyerPublicLocalPath = ((FlyerRealmProxyInterface)object).realmGet$flyerPublicLocalPath();
                if (realmGet$flyerPublicLocalPath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.flyerPublicLocalPathIndex, rowIndex, realmGet$flyerPublicLocalPath, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.flyerPublicLocalPathIndex, rowIndex, false);
                }
                String realmGet$customImageLocalPath = ((FlyerRealmProxyInterface)object).realmGet$customImageLocalPath();
                if (realmGet$customImageLocalPath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageLocalPathIndex, rowIndex, realmGet$customImageLocalPath, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.customImageLocalPathIndex, rowIndex, false);
                }
                String realmGet$customImageMimeType = ((FlyerRealmProxyInterface)object).realmGet$customImageMimeType();
                if (realmGet$customImageMimeType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageMimeTypeIndex, rowIndex, realmGet$customImageMimeType, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.customImageMimeTypeIndex, rowIndex, false);
                }
                String realmGet$finalFlyerState = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerState();
                if (realmGet$finalFlyerState != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerStateIndex, rowIndex, realmGet$finalFlyerState, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerStateIndex, rowIndex, false);
                }
                String realmGet$finalFlyerUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerUrl();
                if (realmGet$finalFlyerUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerUrlIndex, rowIndex, realmGet$finalFlyerUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerUrlIndex, rowIndex, false);
                }
                String realmGet$finalFlyerThumbnailUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerThumbnailUrl();
                if (realmGet$finalFlyerThumbnailUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerThumbnailUrlIndex, rowIndex, realmGet$finalFlyerThumbnailUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerThumbnailUrlIndex, rowIndex, false);
                }
                String realmGet$finalFlyerDeprecatedUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerDeprecatedUrl();
                if (realmGet$finalFlyerDeprecatedUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerDeprecatedUrlIndex, rowIndex, realmGet$finalFlyerDeprecatedUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerDeprecatedUrlIndex, rowIndex, false);
                }
                String realmGet$finalFlyerUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$finalFlyerUploadUrl();
                if (realmGet$finalFlyerUploadUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.finalFlyerUploadUrlIndex, rowIndex, realmGet$finalFlyerUploadUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.finalFlyerUploadUrlIndex, rowIndex, false);
                }
                String realmGet$customImageState = ((FlyerRealmProxyInterface)object).realmGet$customImageState();
                if (realmGet$customImageState != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageStateIndex, rowIndex, realmGet$customImageState, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.customImageStateIndex, rowIndex, false);
                }
                String realmGet$customImageUrl = ((FlyerRealmProxyInterface)object).realmGet$customImageUrl();
                if (realmGet$customImageUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageUrlIndex, rowIndex, realmGet$customImageUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.customImageUrlIndex, rowIndex, false);
                }
                String realmGet$customImageUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$customImageUploadUrl();
                if (realmGet$customImageUploadUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.customImageUploadUrlIndex, rowIndex, realmGet$customImageUploadUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.customImageUploadUrlIndex, rowIndex, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isCustomImageRemovedIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$isCustomImageRemoved(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.customImageSignatureIndex, rowIndex, ((FlyerRealmProxyInterface)object).realmGet$customImageSignature(), false);
                String realmGet$videoFinalLocalPath = ((FlyerRealmProxyInterface)object).realmGet$videoFinalLocalPath();
                if (realmGet$videoFinalLocalPath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.videoFinalLocalPathIndex, rowIndex, realmGet$videoFinalLocalPath, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.videoFinalLocalPathIndex, rowIndex, false);
                }
                String realmGet$videoFinalUrl = ((FlyerRealmProxyInterface)object).realmGet$videoFinalUrl();
                if (realmGet$videoFinalUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.videoFinalUrlIndex, rowIndex, realmGet$videoFinalUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.videoFinalUrlIndex, rowIndex, false);
                }
                String realmGet$videoFinalUploadUrl = ((FlyerRealmProxyInterface)object).realmGet$videoFinalUploadUrl();
                if (realmGet$videoFinalUploadUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.videoFinalUploadUrlIndex, rowIndex, realmGet$videoFinalUploadUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.videoFinalUploadUrlIndex, rowIndex, false);
                }
            }
        }
    }

    /**
     * Builds a plain Flyer holding the values of realmObject, using depth limits and a cache
     * shared across one detach run. Past maxDepth, or for a null input, it returns null. Flyer has
     * only scalar fields, so depth matters only for the call that reaches this object; nothing
     * here recurses.
     */
    public static Flyer createDetachedCopy(Flyer realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // For example, with maxDepth 0 a call at depth 0 copies the object and a call at depth 1
        // returns null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        Flyer unmanagedObject;
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (Flyer)cachedObject.object;
            }
            unmanagedObject = (Flyer)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        } else {
            // A new plain object, registered in the cache with its depth before it is filled, so
            // later visits find it.
            unmanagedObject = new Flyer();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        }
        FlyerRealmProxyInterface unmanagedCopy = (FlyerRealmProxyInterface) unmanagedObject;
        FlyerRealmProxyInterface realmSource = (FlyerRealmProxyInterface) realmObject;
        // Reads go to realmObject's row, and writes go to the plain Flyer's own realmSet$ methods,
        // so the result no longer depends on the Realm.
        unmanagedCopy.realmSet$id(realmSource.realmGet$id());
        unmanagedCopy.realmSet$eventId(realmSource.realmGet$eventId());
        unmanagedCopy.realmSet$designNumber(realmSource.realmGet$designNumber());
        unmanagedCopy.realmSet$designSlug(realmSource.realmGet$designSlug());
        unmanagedCopy.realmSet$state(realmSource.realmGet$state());
        unmanagedCopy.realmSet$type(realmSource.realmGet$type());
        unmanagedCopy.realmSet$generatedFlyerLocalPath(realmSource.realmGet$generatedFlyerLocalPath());
        unmanagedCopy.realmSet$flyerPublicLocalPath(realmSource.realmGet$flyerPublicLocalPath());
        unmanagedCopy.realmSet$customImageLocalPath(realmSource.realmGet$customImageLocalPath());
        unmanagedCopy.realmSet$customImageMimeType(realmSource.realmGet$customImageMimeType());
        unmanagedCopy.realmSet$finalFlyerState(realmSource.realmGet$finalFlyerState());
        unmanagedCopy.realmSet$finalFlyerUrl(realmSource.realmGet$finalFlyerUrl());
        unmanagedCopy.realmSet$finalFlyerThumbnailUrl(realmSource.realmGet$finalFlyerThumbnailUrl());
        unmanagedCopy.realmSet$finalFlyerDeprecatedUrl(realmSource.realmGet$finalFlyerDeprecatedUrl());
        unmanagedCopy.realmSet$finalFlyerUploadUrl(realmSource.realmGet$finalFlyerUploadUrl());
        unmanagedCopy.realmSet$customImageState(realmSource.realmGet$customImageState());
        unmanagedCopy.realmSet$customImageUrl(realmSource.realmGet$customImageUrl());
        unmanagedCopy.realmSet$customImageUploadUrl(realmSource.realmGet$customImageUploadUrl());
        unmanagedCopy.realmSet$isCustomImageRemoved(realmSource.realmGet$isCustomImageRemoved());
        unmanagedCopy.realmSet$customImageSignature(realmSource.realmGet$customImageSignature());
        unmanagedCopy.realmSet$videoFinalLocalPath(realmSource.realmGet$videoFinalLocalPath());
        unmanagedCopy.realmSet$videoFinalUrl(realmSource.realmGet$videoFinalUrl());
        unmanagedCopy.realmSet$videoFinalUploadUrl(realmSource.realmGet$videoFinalUploadUrl());
        // The same plain object is returned for every later visit at an equal or greater depth in
        // this run.
        return unmanagedObject;
    }

    /**
     * Returns "Invalid object" for a proxy that RealmObject.isValid rejects, so printing a deleted
     * object, or one whose Realm is closed, does not throw. Otherwise it lists all 23 fields in
     * schema order as {name:value} pairs joined by commas inside "Flyer = [...]", for example
     * Flyer = [{id:a},{eventId:null},{designNumber:3},...]. Null strings print as the text null,
     * and each non-null string field is read from the row twice, once for the test and once to
     * append.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Flyer = [");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id() != null ? realmGet$id() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{eventId:");
        stringBuilder.append(realmGet$eventId() != null ? realmGet$eventId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{designNumber:");
        stringBuilder.append(realmGet$designNumber());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{designSlug:");
        stringBuilder.append(realmGet$designSlug() != null ? realmGet$designSlug() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{state:");
        stringBuilder.append(realmGet$state() != null ? realmGet$state() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(realmGet$type() != null ? realmGet$type() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{generatedFlyerLocalPath:");
        stringBuilder.append(realmGet$generatedFlyerLocalPath() != null ? realmGet$generatedFlyerLocalPath() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{flyerPublicLocalPath:");
        stringBuilder.append(realmGet$flyerPublicLocalPath() != null ? realmGet$flyerPublicLocalPath() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{customImageLocalPath:");
        stringBuilder.append(realmGet$customImageLocalPath() != null ? realmGet$customImageLocalPath() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{customImageMimeType:");
        stringBuilder.append(realmGet$customImageMimeType() != null ? realmGet$customImageMimeType() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{finalFlyerState:");
        stringBuilder.append(realmGet$finalFlyerState() != null ? realmGet$finalFlyerState() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{finalFlyerUrl:");
        stringBuilder.append(realmGet$finalFlyerUrl() != null ? realmGet$finalFlyerUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{finalFlyerThumbnailUrl:");
        stringBuilder.append(realmGet$finalFlyerThumbnailUrl() != null ? realmGet$finalFlyerThumbnailUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{finalFlyerDeprecatedUrl:");
        stringBuilder.append(realmGet$finalFlyerDeprecatedUrl() != null ? realmGet$finalFlyerDeprecatedUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{finalFlyerUploadUrl:");
        stringBuilder.append(realmGet$finalFlyerUploadUrl() != null ? realmGet$finalFlyerUploadUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{customImageState:");
        stringBuilder.append(realmGet$customImageState() != null ? realmGet$customImageState() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{customImageUrl:");
        stringBuilder.append(realmGet$customImageUrl() != null ? realmGet$customImageUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{customImageUploadUrl:");
        stringBuilder.append(realmGet$customImageUploadUrl() != null ? realmGet$customImageUploadUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isCustomImageRemoved:");
        stringBuilder.append(realmGet$isCustomImageRemoved());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{customImageSignature:");
        stringBuilder.append(realmGet$customImageSignature());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{videoFinalLocalPath:");
        stringBuilder.append(realmGet$videoFinalLocalPath() != null ? realmGet$videoFinalLocalPath() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{videoFinalUrl:");
        stringBuilder.append(realmGet$videoFinalUrl() != null ? realmGet$videoFinalUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{videoFinalUploadUrl:");
        stringBuilder.append(realmGet$videoFinalUploadUrl() != null ? realmGet$videoFinalUploadUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Exposes the state that the static helpers inspect to find a proxy's Realm and row.
     */
    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the row's identity, not its field values: the Realm path, the table name and the row
     * index, combined with the usual 17/31 scheme. The 64-bit index is folded by XOR of its two
     * halves: index 5 contributes 5, while index 4294967297 (2^32 + 1) gives (2^32 + 1) ^ 1 =
     * 2^32, whose low 32 bits are 0. Changing fields on the row leaves the hash unchanged.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        // A null path or table name contributes 0 rather than throwing.
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are the same class and point at the same row index of the
     * same table name, in a Realm with the same path, whatever their field values. A plain Flyer
     * is never equal to a proxy, because getClass differs. The path and table-name comparisons
     * treat two nulls as equal. This matches hashCode, which uses the same three values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check, rather than instanceof, keeps equality symmetric between proxies
        // and plain Flyer objects.
        if (o == null || getClass() != o.getClass()) return false;

        FlyerRealmProxy aFlyer = (FlyerRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aFlyer.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aFlyer.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The row index is compared last, after the cheaper identity and class checks and the
        // string comparisons have passed.
        if (proxyState.getRow$realm().getIndex() != aFlyer.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
