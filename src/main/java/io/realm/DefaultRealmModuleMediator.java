/*
 * Sends each persistence request for a model class to the static methods of that class's
 * RealmProxy companion, or builds that companion object for it. Six methods take a Class and call
 * checkClass before matching it: createTable, createRealmObjectSchema, validateTable,
 * getFieldNames, getTableName and both JSON methods. The object-taking methods instead work out
 * the class from the object, stepping up from a proxy instance to its model superclass.
 * MODEL_CLASSES is the only static state; it is filled once when the class loads and never changes
 * after that. newInstance fills the per-call object context before building a proxy and clears it
 * afterwards, and the bulk inserts route a whole collection by its first element.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes every persistence call for the 50 model classes in io.quarafen.quarafen.model to the matching
 * generated proxy class. Each method tests the class with equals, so a branch matches only that
 * exact class, and the order of the branches has no effect on the result. Adding a model class
 * means adding it to MODEL_CLASSES and to every dispatch chain below. If it is left out of a
 * chain, that method reaches getMissingProxyClassException for the new class.
 */
@RealmModule
class DefaultRealmModuleMediator extends RealmProxyMediator {

    /**
     * Backs getModelClasses. It is assigned once, as the last statement of the static block below,
     * so no code that runs after class initialization ever sees a partly filled set.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The set is filled in a mutable HashSet and only wrapped afterwards. A HashSet keeps one
        // entry per class, and the 50 distinct adds below give a size of 50. Iterating the set
        // follows hash order, not the order of these lines, so nothing may assume that
        // getModelClasses lists LinkPreview first.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>();
        // These adds follow the same order as the branches of every dispatch chain below, from
        // LinkPreview first to ChatMessage last. Checking a chain against this list line by line
        // therefore finds a class that was left out, even though the set itself keeps no order.
        modelClasses.add(io.quarafen.quarafen.model.LinkPreview.class);
        modelClasses.add(io.quarafen.quarafen.model.RealmString.class);
        modelClasses.add(io.quarafen.quarafen.model.EventLink.class);
        modelClasses.add(io.quarafen.quarafen.model.ChatImageUpload.class);
        modelClasses.add(io.quarafen.quarafen.model.SharedEvent.class);
        modelClasses.add(io.quarafen.quarafen.model.Notif.class);
        modelClasses.add(io.quarafen.quarafen.model.User.class);
        modelClasses.add(io.quarafen.quarafen.model.FeedChat.class);
        modelClasses.add(io.quarafen.quarafen.model.ImportedContact.class);
        modelClasses.add(io.quarafen.quarafen.model.SearchableEntity.class);
        modelClasses.add(io.quarafen.quarafen.model.ChatGroup.class);
        modelClasses.add(io.quarafen.quarafen.model.Location.class);
        // Order is added like any other model class; inside this set and in the chains it is only
        // a Class object compared by identity.
        modelClasses.add(io.quarafen.quarafen.model.Order.class);
        modelClasses.add(io.quarafen.quarafen.model.Post.class);
        modelClasses.add(io.quarafen.quarafen.model.MediumComment.class);
        modelClasses.add(io.quarafen.quarafen.model.Invitation.class);
        modelClasses.add(io.quarafen.quarafen.model.Ticket.class);
        modelClasses.add(io.quarafen.quarafen.model.Subscription.class);
        modelClasses.add(io.quarafen.quarafen.model.Flyer.class);
        modelClasses.add(io.quarafen.quarafen.model.ChatGroupMember.class);
        modelClasses.add(io.quarafen.quarafen.model.Contact.class);
        modelClasses.add(io.quarafen.quarafen.model.ChatRoom.class);
        modelClasses.add(io.quarafen.quarafen.model.ContactMethod.class);
        modelClasses.add(io.quarafen.quarafen.model.UploadData.class);
        modelClasses.add(io.quarafen.quarafen.model.Emoji.class);
        modelClasses.add(io.quarafen.quarafen.model.FeedUser.class);
        modelClasses.add(io.quarafen.quarafen.model.Medium.class);
        modelClasses.add(io.quarafen.quarafen.model.EventPartnerData.class);
        modelClasses.add(io.quarafen.quarafen.model.TicketType.class);
        modelClasses.add(io.quarafen.quarafen.model.Global.class);
        modelClasses.add(io.quarafen.quarafen.model.ChatReaction.class);
        modelClasses.add(io.quarafen.quarafen.model.PostComment.class);
        modelClasses.add(io.quarafen.quarafen.model.MediumLike.class);
        modelClasses.add(io.quarafen.quarafen.model.Partner.class);
        modelClasses.add(io.quarafen.quarafen.model.ChatMessageLink.class);
        // Upload here, and UploadData, Upload2 and ChatImageUpload elsewhere in the list, are four
        // separate Class objects. Sharing a word in their names has no effect on lookup.
        modelClasses.add(io.quarafen.quarafen.model.Upload.class);
        modelClasses.add(io.quarafen.quarafen.model.PostMessage.class);
        modelClasses.add(io.quarafen.quarafen.model.EventUpdate.class);
        modelClasses.add(io.quarafen.quarafen.model.CommunityTopic.class);
        modelClasses.add(io.quarafen.quarafen.model.Event.class);
        modelClasses.add(io.quarafen.quarafen.model.Community.class);
        modelClasses.add(io.quarafen.quarafen.model.PostMessagePart.class);
        modelClasses.add(io.quarafen.quarafen.model.ChatMentionGroup.class);
        modelClasses.add(io.quarafen.quarafen.model.FlyerDesign.class);
        modelClasses.add(io.quarafen.quarafen.model.FeedItem.class);
        modelClasses.add(io.quarafen.quarafen.model.CommunityMember.class);
        modelClasses.add(io.quarafen.quarafen.model.PostMessageReact.class);
        // Upload2 and Upload are different classes. Class.equals compares references, so in each
        // chain an Upload2 request reaches only Upload2RealmProxy and an Upload request reaches
        // only UploadRealmProxy.
        modelClasses.add(io.quarafen.quarafen.model.Upload2.class);
        modelClasses.add(io.quarafen.quarafen.model.Connection.class);
        // ChatMessage is the fiftieth and last entry, matching its place as the last branch of
        // each chain, so a ChatMessage lookup makes 50 equals calls before it matches.
        modelClasses.add(io.quarafen.quarafen.model.ChatMessage.class);
        // Collections.unmodifiableSet makes add, remove and clear on the returned view throw
        // UnsupportedOperationException. The HashSet behind it is reachable only through this
        // block's local variable, so no one changes it after this assignment.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Returns whatever Table the matching proxy's static initTable builds from sharedRealm.
     * sharedRealm is passed on unchanged, and this class does not cache the Table, so each call
     * reaches the proxy again.
     */
    @Override
    public Table createTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm) {
        // Runs before the first equals test, so a class that checkClass rejects never reaches any
        // proxy method. Only a class that passes it enters the chain below.
        checkClass(clazz);

        // Class.equals is the identity test inherited from Object. A subclass of LinkPreview, or a
        // proxy class passed in directly, therefore fails this test and every later one and falls
        // through to the final throw.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // LinkPreview comes first, so a LinkPreview table request costs one comparison before
            // initTable runs.
            return io.realm.LinkPreviewRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            return io.realm.RealmStringRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return io.realm.EventLinkRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return io.realm.ChatImageUploadRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return io.realm.SharedEventRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return io.realm.NotifRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            // Worked count: a User request fails the six tests before this one and matches on the
            // seventh, so it makes seven equals calls.
            return io.realm.UserRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            return io.realm.FeedChatRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            return io.realm.ImportedContactRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return io.realm.SearchableEntityRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            return io.realm.ChatGroupRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            return io.realm.LocationRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return io.realm.OrderRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            // Post matches only Post.class. PostComment, PostMessage, PostMessagePart and
            // PostMessageReact each have their own later branch and never land here.
            return io.realm.PostRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return io.realm.MediumCommentRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            return io.realm.InvitationRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            return io.realm.TicketRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return io.realm.SubscriptionRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            return io.realm.FlyerRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            return io.realm.ChatGroupMemberRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            return io.realm.ContactRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            // ChatRoom is the twenty-second test. Its lookup passes over ChatImageUpload,
            // ChatGroup and ChatGroupMember earlier in the chain without matching any of them.
            return io.realm.ChatRoomRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            return io.realm.ContactMethodRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return io.realm.UploadDataRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            return io.realm.EmojiRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return io.realm.FeedUserRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return io.realm.MediumRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return io.realm.EventPartnerDataRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            return io.realm.TicketTypeRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            // Global sits at position 30, so a Global table request makes thirty equals calls
            // before GlobalRealmProxy.initTable receives sharedRealm.
            return io.realm.GlobalRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return io.realm.ChatReactionRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return io.realm.PostCommentRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return io.realm.MediumLikeRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return io.realm.PartnerRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return io.realm.ChatMessageLinkRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            return io.realm.UploadRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return io.realm.PostMessageRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return io.realm.EventUpdateRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            return io.realm.CommunityTopicRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            // Event is tested fortieth, after EventLink at third and EventUpdate at thirty-eighth.
            // Because the tests compare identity, the names they share do not change which branch
            // wins.
            return io.realm.EventRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            return io.realm.CommunityRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return io.realm.PostMessagePartRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return io.realm.ChatMentionGroupRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            return io.realm.FlyerDesignRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            return io.realm.FeedItemRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            return io.realm.CommunityMemberRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return io.realm.PostMessageReactRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            // Upload2 is the forty-eighth test and reaches Upload2RealmProxy, well after the
            // Upload branch at position 36, which Upload2 fails.
            return io.realm.Upload2RealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return io.realm.ConnectionRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // Last branch: a ChatMessage request matches only after all 49 earlier comparisons
            // have failed.
            return io.realm.ChatMessageRealmProxy.initTable(sharedRealm);
        } else {
            // Reached only when clazz has passed checkClass yet equals none of the 50 model
            // classes. getMissingProxyClassException builds the exception for that class, and it
            // is thrown here rather than returned, which is why no return statement follows the
            // chain.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Asks the matching proxy to describe its class inside realmSchema and returns the
     * RealmObjectSchema it produces. It takes a RealmSchema where createTable takes a SharedRealm,
     * but the routing by class is the same.
     */
    @Override
    public RealmObjectSchema createRealmObjectSchema(Class<? extends RealmModel> clazz, RealmSchema realmSchema) {
        // As in createTable, checkClass guards the chain, so a rejected class makes no call into
        // any proxy's createRealmObjectSchema.
        checkClass(clazz);

        // Exact-class match: passing LinkPreviewRealmProxy.class instead of LinkPreview.class
        // fails here and at every later test.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // The realmSchema argument goes to the proxy unchanged, and the proxy's result is
            // returned without further handling.
            return io.realm.LinkPreviewRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            return io.realm.RealmStringRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return io.realm.EventLinkRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return io.realm.ChatImageUploadRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return io.realm.SharedEventRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return io.realm.NotifRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            // Worked count: User is reached on the seventh comparison in this chain too, because
            // every chain in this class uses the same order.
            return io.realm.UserRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            return io.realm.FeedChatRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            return io.realm.ImportedContactRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return io.realm.SearchableEntityRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            return io.realm.ChatGroupRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            return io.realm.LocationRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return io.realm.OrderRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            // Only Post.class matches here. PostComment is tested at position 32 and PostMessage
            // at position 37, both far later, and neither is ever confused with Post.
            return io.realm.PostRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return io.realm.MediumCommentRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            return io.realm.InvitationRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            return io.realm.TicketRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return io.realm.SubscriptionRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            // Flyer is the nineteenth test. FlyerDesign is a separate class, checked at position
            // 44, and a FlyerDesign request passes this branch without matching.
            return io.realm.FlyerRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            return io.realm.ChatGroupMemberRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            return io.realm.ContactRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            return io.realm.ChatRoomRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            return io.realm.ContactMethodRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return io.realm.UploadDataRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            return io.realm.EmojiRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return io.realm.FeedUserRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return io.realm.MediumRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return io.realm.EventPartnerDataRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            return io.realm.TicketTypeRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            // Global is the thirtieth comparison; its schema comes from GlobalRealmProxy alone.
            return io.realm.GlobalRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return io.realm.ChatReactionRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return io.realm.PostCommentRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return io.realm.MediumLikeRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return io.realm.PartnerRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return io.realm.ChatMessageLinkRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            return io.realm.UploadRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return io.realm.PostMessageRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return io.realm.EventUpdateRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            return io.realm.CommunityTopicRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            // A request for Event fails the EventLink test at position 3 and the EventUpdate test
            // at position 38, then matches here at position 40.
            return io.realm.EventRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            return io.realm.CommunityRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return io.realm.PostMessagePartRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return io.realm.ChatMentionGroupRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            // FlyerDesign matches on the forty-fourth comparison, after Flyer at nineteenth has
            // failed for it.
            return io.realm.FlyerDesignRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            return io.realm.FeedItemRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            return io.realm.CommunityMemberRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return io.realm.PostMessageReactRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            return io.realm.Upload2RealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return io.realm.ConnectionRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // ChatMessage, the last branch, is reached after 49 failed comparisons.
            // ChatMessageLink, at position 35, is a different class and fails this test.
            return io.realm.ChatMessageRealmProxy.createRealmObjectSchema(realmSchema);
        } else {
            // Same outcome as in createTable: a class that passed checkClass but matches none of
            // the 50 branches ends with the exception from getMissingProxyClassException.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Passes sharedRealm and allowExtraColumns straight to the proxy's validateTable and returns
     * the ColumnInfo it builds. The boolean is handed on untouched, so any rule about extra
     * columns lives in the proxy, not here. ColumnInfo is the same type that newInstance later
     * accepts.
     */
    @Override
    public ColumnInfo validateTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm, boolean allowExtraColumns) {
        // checkClass runs first here as well, so validation of a rejected class never starts.
        checkClass(clazz);

        // The comparison is by reference. A request for a class that merely extends LinkPreview,
        // rather than for LinkPreview itself, fails every branch.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // LinkPreview, the first branch, validates after a single comparison.
            // allowExtraColumns reaches LinkPreviewRealmProxy exactly as the caller gave it.
            return io.realm.LinkPreviewRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            return io.realm.RealmStringRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return io.realm.EventLinkRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return io.realm.ChatImageUploadRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return io.realm.SharedEventRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return io.realm.NotifRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            return io.realm.UserRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            // FeedChat is the eighth test. FeedUser at position 26 and FeedItem at position 45 are
            // separate classes with their own branches further down.
            return io.realm.FeedChatRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            return io.realm.ImportedContactRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return io.realm.SearchableEntityRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            return io.realm.ChatGroupRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            return io.realm.LocationRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return io.realm.OrderRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            return io.realm.PostRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return io.realm.MediumCommentRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            // Invitation matches on the sixteenth comparison, and InvitationRealmProxy receives
            // both arguments unchanged.
            return io.realm.InvitationRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            return io.realm.TicketRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return io.realm.SubscriptionRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            return io.realm.FlyerRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            return io.realm.ChatGroupMemberRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            return io.realm.ContactRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            return io.realm.ChatRoomRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            return io.realm.ContactMethodRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return io.realm.UploadDataRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            // Emoji is the twenty-fifth test. Its validation result is the ColumnInfo that
            // EmojiRealmProxy returns, passed back as is.
            return io.realm.EmojiRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return io.realm.FeedUserRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return io.realm.MediumRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return io.realm.EventPartnerDataRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            return io.realm.TicketTypeRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            return io.realm.GlobalRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return io.realm.ChatReactionRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return io.realm.PostCommentRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return io.realm.MediumLikeRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return io.realm.PartnerRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return io.realm.ChatMessageLinkRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            // Upload is tested thirty-sixth. An Upload2 request fails this test and goes on to its
            // own branch at position 48.
            return io.realm.UploadRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return io.realm.PostMessageRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return io.realm.EventUpdateRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            return io.realm.CommunityTopicRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            return io.realm.EventRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            return io.realm.CommunityRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return io.realm.PostMessagePartRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return io.realm.ChatMentionGroupRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            return io.realm.FlyerDesignRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            // FeedItem is matched on the forty-fifth comparison, after the FeedChat and FeedUser
            // tests have failed for it.
            return io.realm.FeedItemRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            return io.realm.CommunityMemberRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return io.realm.PostMessageReactRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            return io.realm.Upload2RealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return io.realm.ConnectionRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // ChatMessage, the last branch, validates only after 49 failed equals calls.
            return io.realm.ChatMessageRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else {
            // Reached when a class has passed checkClass but matches none of the 50; nothing is
            // validated, and the exception from getMissingProxyClassException leaves the method
            // instead of a ColumnInfo.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the field-name list from the matching proxy's static getFieldNames. The list is
     * handed back directly, so whether a caller may change it depends on what the proxy returns,
     * not on this method.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        // checkClass first: a rejected class gets an exception instead of a list.
        checkClass(clazz);

        // Exact-class equality again. The lookup does not walk up from a subclass to LinkPreview.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // LinkPreview's list comes back after one comparison, with no arguments passed.
            return io.realm.LinkPreviewRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            // RealmString is the second test, so its names cost two equals calls.
            return io.realm.RealmStringRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return io.realm.EventLinkRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return io.realm.ChatImageUploadRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return io.realm.SharedEventRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return io.realm.NotifRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            return io.realm.UserRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            return io.realm.FeedChatRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            return io.realm.ImportedContactRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return io.realm.SearchableEntityRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            return io.realm.ChatGroupRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            // Location is twelfth. Its list comes from LocationRealmProxy alone, independent of
            // any other model class.
            return io.realm.LocationRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return io.realm.OrderRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            return io.realm.PostRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return io.realm.MediumCommentRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            return io.realm.InvitationRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            return io.realm.TicketRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return io.realm.SubscriptionRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            return io.realm.FlyerRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            return io.realm.ChatGroupMemberRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            // Contact matches on the twenty-first comparison. ContactMethod, tested two positions
            // later, and ImportedContact, tested ninth, are distinct classes that never share this
            // list.
            return io.realm.ContactRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            return io.realm.ChatRoomRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            // ContactMethod is reached on the twenty-third comparison, after the Contact test has
            // failed for it.
            return io.realm.ContactMethodRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return io.realm.UploadDataRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            return io.realm.EmojiRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return io.realm.FeedUserRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return io.realm.MediumRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return io.realm.EventPartnerDataRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            return io.realm.TicketTypeRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            return io.realm.GlobalRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return io.realm.ChatReactionRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return io.realm.PostCommentRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return io.realm.MediumLikeRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return io.realm.PartnerRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return io.realm.ChatMessageLinkRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            return io.realm.UploadRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return io.realm.PostMessageRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return io.realm.EventUpdateRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            // CommunityTopic is matched thirty-ninth, two positions before Community, which is
            // tested forty-first.
            return io.realm.CommunityTopicRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            return io.realm.EventRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            return io.realm.CommunityRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return io.realm.PostMessagePartRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return io.realm.ChatMentionGroupRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            return io.realm.FlyerDesignRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            return io.realm.FeedItemRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            // CommunityMember is the forty-sixth test. It fails the Community and CommunityTopic
            // tests before matching here.
            return io.realm.CommunityMemberRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return io.realm.PostMessageReactRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            return io.realm.Upload2RealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return io.realm.ConnectionRealmProxy.getFieldNames();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // ChatMessage's field names come back only after 49 failed comparisons.
            return io.realm.ChatMessageRealmProxy.getFieldNames();
        } else {
            // A class that passes checkClass but is none of the 50 produces the exception from
            // getMissingProxyClassException instead of a list.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the table name that the matching proxy's static getTableName gives. No name is built
     * or changed here.
     */
    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        // checkClass runs before any name is looked up, so a rejected class never produces a name.
        checkClass(clazz);

        // Identity comparison: only the LinkPreview Class object itself matches this test.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // LinkPreview's table name is one comparison away.
            return io.realm.LinkPreviewRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            return io.realm.RealmStringRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return io.realm.EventLinkRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return io.realm.ChatImageUploadRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return io.realm.SharedEventRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return io.realm.NotifRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            return io.realm.UserRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            // FeedChat is the eighth test, so its name costs eight equals calls.
            return io.realm.FeedChatRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            return io.realm.ImportedContactRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return io.realm.SearchableEntityRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            return io.realm.ChatGroupRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            return io.realm.LocationRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return io.realm.OrderRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            return io.realm.PostRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return io.realm.MediumCommentRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            return io.realm.InvitationRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            // Ticket matches on the seventeenth comparison. TicketType is separate and is tested
            // twelve positions later at twenty-ninth.
            return io.realm.TicketRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return io.realm.SubscriptionRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            return io.realm.FlyerRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            return io.realm.ChatGroupMemberRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            return io.realm.ContactRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            return io.realm.ChatRoomRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            return io.realm.ContactMethodRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return io.realm.UploadDataRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            return io.realm.EmojiRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return io.realm.FeedUserRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return io.realm.MediumRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return io.realm.EventPartnerDataRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            // TicketType is the twenty-ninth comparison, and only TicketTypeRealmProxy supplies
            // its name.
            return io.realm.TicketTypeRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            return io.realm.GlobalRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return io.realm.ChatReactionRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return io.realm.PostCommentRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return io.realm.MediumLikeRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return io.realm.PartnerRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return io.realm.ChatMessageLinkRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            return io.realm.UploadRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return io.realm.PostMessageRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return io.realm.EventUpdateRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            return io.realm.CommunityTopicRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            // Event is fortieth; a request for Event fails the EventLink, SharedEvent,
            // EventPartnerData and EventUpdate tests before reaching here.
            return io.realm.EventRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            // Community follows Event at position forty-one. Its name comes from
            // CommunityRealmProxy, not from the Topic or Member proxies.
            return io.realm.CommunityRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return io.realm.PostMessagePartRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return io.realm.ChatMentionGroupRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            return io.realm.FlyerDesignRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            return io.realm.FeedItemRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            return io.realm.CommunityMemberRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return io.realm.PostMessageReactRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            return io.realm.Upload2RealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return io.realm.ConnectionRealmProxy.getTableName();
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // ChatMessage's name is returned after 49 failed tests.
            return io.realm.ChatMessageRealmProxy.getTableName();
        } else {
            // No name exists for a class that passes checkClass but matches none of the 50, so the
            // method throws instead of returning.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds one proxy object for the requested class while the five arguments sit in the shared
     * object context. The context is filled before the constructor runs and emptied in the finally
     * block whatever happens, so the values never outlive this call. The result is the new proxy
     * cast to E.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context is obtained before the try, so the finally block always has a non-null
        // reference to clear once the try has been entered.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // Everything from the first set onward is inside this try, so every exit, normal or
        // thrown, passes through the clear below.
        try {
            // baseRealm is declared as Object and is cast to BaseRealm here. An argument of
            // another type throws ClassCastException, and the finally block still runs. realm,
            // row, columnInfo, acceptDefaultValue and excludeFields are all stored before any
            // proxy constructor runs, so they are in place while it runs.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // In the other class-taking methods checkClass is the first statement. Here it follows
            // the context set, so a rejected class has already filled the context, and the finally
            // clear empties it again.
            checkClass(clazz);

            // Same exact-class test as elsewhere: the requested class must be the model class, not
            // its proxy.
            if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
                // The proxy is built with its no-argument constructor, while the context already
                // holds this call's values. clazz.cast checks that the new object is a LinkPreview
                // and returns it typed as E; it succeeds because the object is created only for a
                // LinkPreview request.
                return clazz.cast(new io.realm.LinkPreviewRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
                return clazz.cast(new io.realm.RealmStringRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
                return clazz.cast(new io.realm.EventLinkRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
                return clazz.cast(new io.realm.ChatImageUploadRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
                return clazz.cast(new io.realm.SharedEventRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
                return clazz.cast(new io.realm.NotifRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
                // Worked trace for a User request: the context is set, checkClass passes, six
                // equals tests fail, UserRealmProxy is built on the seventh, the cast to User
                // succeeds, and then the finally block clears the context before the object
                // reaches the caller.
                return clazz.cast(new io.realm.UserRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
                return clazz.cast(new io.realm.FeedChatRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
                return clazz.cast(new io.realm.ImportedContactRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
                return clazz.cast(new io.realm.SearchableEntityRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
                return clazz.cast(new io.realm.ChatGroupRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
                return clazz.cast(new io.realm.LocationRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
                return clazz.cast(new io.realm.OrderRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
                return clazz.cast(new io.realm.PostRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
                return clazz.cast(new io.realm.MediumCommentRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
                // Invitation is the sixteenth test, so an Invitation proxy is built only after
                // fifteen failed comparisons, all while the context stays filled.
                return clazz.cast(new io.realm.InvitationRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
                return clazz.cast(new io.realm.TicketRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
                return clazz.cast(new io.realm.SubscriptionRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
                return clazz.cast(new io.realm.FlyerRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
                return clazz.cast(new io.realm.ChatGroupMemberRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
                return clazz.cast(new io.realm.ContactRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
                return clazz.cast(new io.realm.ChatRoomRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
                return clazz.cast(new io.realm.ContactMethodRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
                return clazz.cast(new io.realm.UploadDataRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
                return clazz.cast(new io.realm.EmojiRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
                return clazz.cast(new io.realm.FeedUserRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
                // Medium matches on the twenty-seventh comparison. MediumComment at fifteenth and
                // MediumLike at thirty-third are separate classes with their own proxies.
                return clazz.cast(new io.realm.MediumRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
                return clazz.cast(new io.realm.EventPartnerDataRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
                return clazz.cast(new io.realm.TicketTypeRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
                return clazz.cast(new io.realm.GlobalRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
                return clazz.cast(new io.realm.ChatReactionRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
                return clazz.cast(new io.realm.PostCommentRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
                return clazz.cast(new io.realm.MediumLikeRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
                return clazz.cast(new io.realm.PartnerRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
                return clazz.cast(new io.realm.ChatMessageLinkRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
                return clazz.cast(new io.realm.UploadRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
                return clazz.cast(new io.realm.PostMessageRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
                return clazz.cast(new io.realm.EventUpdateRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
                return clazz.cast(new io.realm.CommunityTopicRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
                return clazz.cast(new io.realm.EventRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
                return clazz.cast(new io.realm.CommunityRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
                // PostMessagePart is matched forty-second, after the Post, PostComment and
                // PostMessage tests have failed for it; PostMessageReact follows at forty-seventh.
                return clazz.cast(new io.realm.PostMessagePartRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
                return clazz.cast(new io.realm.ChatMentionGroupRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
                return clazz.cast(new io.realm.FlyerDesignRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
                return clazz.cast(new io.realm.FeedItemRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
                return clazz.cast(new io.realm.CommunityMemberRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
                return clazz.cast(new io.realm.PostMessageReactRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
                return clazz.cast(new io.realm.Upload2RealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
                return clazz.cast(new io.realm.ConnectionRealmProxy());
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
                // ChatMessageRealmProxy is built only after 49 failed comparisons, still inside
                // the try, so its construction also runs with the context filled.
                return clazz.cast(new io.realm.ChatMessageRealmProxy());
            } else {
                // A class that passes checkClass but matches no branch throws from inside the try,
                // so the context set above is still cleared before the exception leaves the
                // method.
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Runs on every exit from the try, after the return value has been computed and also
            // after any throw. The realm, row and column values therefore stay in the context only
            // while one proxy is being built, and the next newInstance starts from a cleared
            // context.
            objectContext.clear();
        }
    }

    /**
     * Hands out the single shared set built in the static block; no per-call work is done.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // The same unmodifiable instance is returned on every call, not a copy. Callers share it,
        // and any attempt to add or remove a class through it throws
        // UnsupportedOperationException.
        return MODEL_CLASSES;
    }

    /**
     * Copies obj into realm, or updates the stored copy, through the matching proxy's static
     * copyOrUpdate. update and cache are passed on unchanged, and the proxy's result is cast back
     * to E. No checkClass runs here; the class comes from the object itself.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // Works out the model class from the runtime class. A proxy instance implements
        // RealmObjectProxy and its direct superclass is the model, so UserRealmProxy gives User; a
        // plain new User() is not a proxy and gives User directly. Either way the User branch
        // matches. A null obj fails instanceof and then throws NullPointerException at getClass,
        // before any branch.
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // A non-proxy object whose class extends a model class, instead of being that class, gets
        // its own class here and so matches none of the tests.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // The argument cast to LinkPreview succeeds both for a plain LinkPreview and for a
            // LinkPreviewRealmProxy, because the proxy's superclass is LinkPreview. clazz.cast
            // then types the proxy's result as E.
            return clazz.cast(io.realm.LinkPreviewRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.LinkPreview) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            return clazz.cast(io.realm.RealmStringRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.RealmString) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return clazz.cast(io.realm.EventLinkRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.EventLink) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return clazz.cast(io.realm.ChatImageUploadRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ChatImageUpload) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return clazz.cast(io.realm.SharedEventRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.SharedEvent) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return clazz.cast(io.realm.NotifRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Notif) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            // Worked case: for a managed User, the class taken from its superclass is User, the
            // seventh test matches, and UserRealmProxy.copyOrUpdate gets the object cast to User
            // along with the caller's update flag and cache.
            return clazz.cast(io.realm.UserRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.User) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            return clazz.cast(io.realm.FeedChatRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.FeedChat) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            return clazz.cast(io.realm.ImportedContactRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ImportedContact) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return clazz.cast(io.realm.SearchableEntityRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.SearchableEntity) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            // ChatGroup is the eleventh test. ChatGroupMember is a separate class that fails this
            // test and matches at position 20.
            return clazz.cast(io.realm.ChatGroupRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ChatGroup) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            return clazz.cast(io.realm.LocationRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Location) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return clazz.cast(io.realm.OrderRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Order) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            return clazz.cast(io.realm.PostRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Post) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return clazz.cast(io.realm.MediumCommentRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.MediumComment) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            return clazz.cast(io.realm.InvitationRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Invitation) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            return clazz.cast(io.realm.TicketRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Ticket) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return clazz.cast(io.realm.SubscriptionRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Subscription) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            return clazz.cast(io.realm.FlyerRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Flyer) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            // ChatGroupMember matches on the twentieth comparison, so its copy goes through
            // ChatGroupMemberRealmProxy and never through the ChatGroup proxy.
            return clazz.cast(io.realm.ChatGroupMemberRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ChatGroupMember) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            return clazz.cast(io.realm.ContactRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Contact) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            return clazz.cast(io.realm.ChatRoomRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ChatRoom) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            return clazz.cast(io.realm.ContactMethodRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ContactMethod) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return clazz.cast(io.realm.UploadDataRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.UploadData) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            return clazz.cast(io.realm.EmojiRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Emoji) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return clazz.cast(io.realm.FeedUserRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.FeedUser) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return clazz.cast(io.realm.MediumRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Medium) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return clazz.cast(io.realm.EventPartnerDataRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.EventPartnerData) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            return clazz.cast(io.realm.TicketTypeRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.TicketType) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            // Global matches thirtieth. The same cache map instance the caller supplied reaches
            // GlobalRealmProxy, so whatever that proxy records in it is visible to the caller
            // afterwards.
            return clazz.cast(io.realm.GlobalRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Global) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return clazz.cast(io.realm.ChatReactionRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ChatReaction) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return clazz.cast(io.realm.PostCommentRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.PostComment) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return clazz.cast(io.realm.MediumLikeRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.MediumLike) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return clazz.cast(io.realm.PartnerRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Partner) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return clazz.cast(io.realm.ChatMessageLinkRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ChatMessageLink) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            return clazz.cast(io.realm.UploadRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Upload) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return clazz.cast(io.realm.PostMessageRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.PostMessage) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return clazz.cast(io.realm.EventUpdateRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.EventUpdate) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            return clazz.cast(io.realm.CommunityTopicRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.CommunityTopic) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            return clazz.cast(io.realm.EventRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Event) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            // Community is the forty-first test. CommunityTopic and CommunityMember copies never
            // come here, because their Class objects differ.
            return clazz.cast(io.realm.CommunityRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Community) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return clazz.cast(io.realm.PostMessagePartRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.PostMessagePart) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return clazz.cast(io.realm.ChatMentionGroupRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ChatMentionGroup) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            return clazz.cast(io.realm.FlyerDesignRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.FlyerDesign) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            return clazz.cast(io.realm.FeedItemRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.FeedItem) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            return clazz.cast(io.realm.CommunityMemberRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.CommunityMember) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return clazz.cast(io.realm.PostMessageReactRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.PostMessageReact) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            // Upload2 is matched forty-eighth, after the Upload test at position 36 has failed for
            // it.
            return clazz.cast(io.realm.Upload2RealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Upload2) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return clazz.cast(io.realm.ConnectionRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.Connection) obj, update, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // ChatMessage copies go through ChatMessageRealmProxy after 49 failed comparisons.
            return clazz.cast(io.realm.ChatMessageRealmProxy.copyOrUpdate(realm, (io.quarafen.quarafen.model.ChatMessage) obj, update, cache));
        } else {
            // Reached when the class worked out from obj is none of the 50. One example is a plain
            // object of a class that extends a model class, whose getClass result matches no
            // branch.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object through the matching proxy's static insert and returns nothing. The
     * caller's cache, which maps model objects to Long values, is passed on as the same instance,
     * so entries the proxy adds remain in the caller's map. The class comes from the object, not
     * from a checkClass call.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // Same derivation as in copyOrUpdate: a proxy instance is traced to its superclass and a
        // plain object keeps its own class, so a managed and an unmanaged Post both route to the
        // Post branch.
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // Identity test on the derived class; a null object has already thrown
        // NullPointerException at getClass on the previous line.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // The cast to LinkPreview holds for a plain LinkPreview and for a
            // LinkPreviewRealmProxy alike, because the proxy extends LinkPreview.
            io.realm.LinkPreviewRealmProxy.insert(realm, (io.quarafen.quarafen.model.LinkPreview) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            io.realm.RealmStringRealmProxy.insert(realm, (io.quarafen.quarafen.model.RealmString) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            io.realm.EventLinkRealmProxy.insert(realm, (io.quarafen.quarafen.model.EventLink) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            io.realm.ChatImageUploadRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatImageUpload) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            io.realm.SharedEventRealmProxy.insert(realm, (io.quarafen.quarafen.model.SharedEvent) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            io.realm.NotifRealmProxy.insert(realm, (io.quarafen.quarafen.model.Notif) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            // User matches on the seventh comparison, and UserRealmProxy.insert gets the object
            // and the caller's cache map.
            io.realm.UserRealmProxy.insert(realm, (io.quarafen.quarafen.model.User) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            io.realm.FeedChatRealmProxy.insert(realm, (io.quarafen.quarafen.model.FeedChat) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            io.realm.ImportedContactRealmProxy.insert(realm, (io.quarafen.quarafen.model.ImportedContact) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            io.realm.SearchableEntityRealmProxy.insert(realm, (io.quarafen.quarafen.model.SearchableEntity) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            io.realm.ChatGroupRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatGroup) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            io.realm.LocationRealmProxy.insert(realm, (io.quarafen.quarafen.model.Location) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            io.realm.OrderRealmProxy.insert(realm, (io.quarafen.quarafen.model.Order) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            // Post is the fourteenth test. Objects of the other Post-named classes skip it and
            // reach their own branches later in the chain.
            io.realm.PostRealmProxy.insert(realm, (io.quarafen.quarafen.model.Post) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            io.realm.MediumCommentRealmProxy.insert(realm, (io.quarafen.quarafen.model.MediumComment) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            io.realm.InvitationRealmProxy.insert(realm, (io.quarafen.quarafen.model.Invitation) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            io.realm.TicketRealmProxy.insert(realm, (io.quarafen.quarafen.model.Ticket) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            io.realm.SubscriptionRealmProxy.insert(realm, (io.quarafen.quarafen.model.Subscription) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            io.realm.FlyerRealmProxy.insert(realm, (io.quarafen.quarafen.model.Flyer) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            io.realm.ChatGroupMemberRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatGroupMember) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            io.realm.ContactRealmProxy.insert(realm, (io.quarafen.quarafen.model.Contact) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            io.realm.ChatRoomRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatRoom) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            io.realm.ContactMethodRealmProxy.insert(realm, (io.quarafen.quarafen.model.ContactMethod) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            io.realm.UploadDataRealmProxy.insert(realm, (io.quarafen.quarafen.model.UploadData) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            io.realm.EmojiRealmProxy.insert(realm, (io.quarafen.quarafen.model.Emoji) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            io.realm.FeedUserRealmProxy.insert(realm, (io.quarafen.quarafen.model.FeedUser) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            io.realm.MediumRealmProxy.insert(realm, (io.quarafen.quarafen.model.Medium) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            io.realm.EventPartnerDataRealmProxy.insert(realm, (io.quarafen.quarafen.model.EventPartnerData) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            io.realm.TicketTypeRealmProxy.insert(realm, (io.quarafen.quarafen.model.TicketType) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            io.realm.GlobalRealmProxy.insert(realm, (io.quarafen.quarafen.model.Global) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            io.realm.ChatReactionRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatReaction) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            // PostComment matches thirty-second, after failing the Post test at fourteenth.
            io.realm.PostCommentRealmProxy.insert(realm, (io.quarafen.quarafen.model.PostComment) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            io.realm.MediumLikeRealmProxy.insert(realm, (io.quarafen.quarafen.model.MediumLike) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            io.realm.PartnerRealmProxy.insert(realm, (io.quarafen.quarafen.model.Partner) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            io.realm.ChatMessageLinkRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatMessageLink) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            io.realm.UploadRealmProxy.insert(realm, (io.quarafen.quarafen.model.Upload) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            // PostMessage is matched at thirty-seventh position. PostMessagePart and
            // PostMessageReact are tested later and are not covered by this branch.
            io.realm.PostMessageRealmProxy.insert(realm, (io.quarafen.quarafen.model.PostMessage) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            io.realm.EventUpdateRealmProxy.insert(realm, (io.quarafen.quarafen.model.EventUpdate) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            io.realm.CommunityTopicRealmProxy.insert(realm, (io.quarafen.quarafen.model.CommunityTopic) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            io.realm.EventRealmProxy.insert(realm, (io.quarafen.quarafen.model.Event) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            io.realm.CommunityRealmProxy.insert(realm, (io.quarafen.quarafen.model.Community) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            io.realm.PostMessagePartRealmProxy.insert(realm, (io.quarafen.quarafen.model.PostMessagePart) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            io.realm.ChatMentionGroupRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatMentionGroup) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            io.realm.FlyerDesignRealmProxy.insert(realm, (io.quarafen.quarafen.model.FlyerDesign) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            io.realm.FeedItemRealmProxy.insert(realm, (io.quarafen.quarafen.model.FeedItem) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            io.realm.CommunityMemberRealmProxy.insert(realm, (io.quarafen.quarafen.model.CommunityMember) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            // PostMessageReact matches forty-seventh, after the Post, PostComment, PostMessage and
            // PostMessagePart tests have all failed for it.
            io.realm.PostMessageReactRealmProxy.insert(realm, (io.quarafen.quarafen.model.PostMessageReact) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            io.realm.Upload2RealmProxy.insert(realm, (io.quarafen.quarafen.model.Upload2) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            io.realm.ConnectionRealmProxy.insert(realm, (io.quarafen.quarafen.model.Connection) object, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // ChatMessage inserts are routed after 49 failed tests.
            io.realm.ChatMessageRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatMessage) object, cache);
        } else {
            // An object whose derived class is none of the 50 throws here, and nothing is
            // inserted.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection by taking the proxy from its first element only. The first
     * element goes through the single-object insert, then the same iterator, now past that
     * element, goes to the proxy's iterator insert for the rest. One cache map is shared by both
     * calls.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // Created once and used for both phases. Its position after the first next() is what keeps
        // the first element from being inserted twice.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        // Starts null and is replaced by the first element only if the collection has one. On an
        // empty collection it stays null and is never used.
        RealmModel object = null;
        // Sized to the number of objects, and this HashMap is created even when the collection is
        // empty, when it goes unused. A null collection throws NullPointerException at
        // objects.iterator() two lines earlier, before this map is created.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips the whole body: nothing is inserted, no proxy is called and no
        // exception is thrown.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The first element's class decides the route. The shown code sends every later
            // element to the same proxy, whatever that element's own class is.
            if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
                // The first element is inserted on its own here, before the iterator hand-off
                // below. The cache therefore already holds whatever this call recorded when the
                // remaining elements are processed.
                io.realm.LinkPreviewRealmProxy.insert(realm, (io.quarafen.quarafen.model.LinkPreview) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
                io.realm.RealmStringRealmProxy.insert(realm, (io.quarafen.quarafen.model.RealmString) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
                io.realm.EventLinkRealmProxy.insert(realm, (io.quarafen.quarafen.model.EventLink) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
                io.realm.ChatImageUploadRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatImageUpload) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
                io.realm.SharedEventRealmProxy.insert(realm, (io.quarafen.quarafen.model.SharedEvent) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
                io.realm.NotifRealmProxy.insert(realm, (io.quarafen.quarafen.model.Notif) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
                io.realm.UserRealmProxy.insert(realm, (io.quarafen.quarafen.model.User) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
                io.realm.FeedChatRealmProxy.insert(realm, (io.quarafen.quarafen.model.FeedChat) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
                io.realm.ImportedContactRealmProxy.insert(realm, (io.quarafen.quarafen.model.ImportedContact) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
                io.realm.SearchableEntityRealmProxy.insert(realm, (io.quarafen.quarafen.model.SearchableEntity) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
                io.realm.ChatGroupRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatGroup) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
                io.realm.LocationRealmProxy.insert(realm, (io.quarafen.quarafen.model.Location) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
                io.realm.OrderRealmProxy.insert(realm, (io.quarafen.quarafen.model.Order) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
                io.realm.PostRealmProxy.insert(realm, (io.quarafen.quarafen.model.Post) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
                io.realm.MediumCommentRealmProxy.insert(realm, (io.quarafen.quarafen.model.MediumComment) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
                io.realm.InvitationRealmProxy.insert(realm, (io.quarafen.quarafen.model.Invitation) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
                // Worked trace: a list of three Tickets creates a cache sized 3, reads the first
                // Ticket, reaches this branch after 17 comparisons and inserts it; the check below
                // then finds more elements and hands the iterator, now at the second Ticket, to
                // the iterator insert of TicketRealmProxy.
                io.realm.TicketRealmProxy.insert(realm, (io.quarafen.quarafen.model.Ticket) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
                io.realm.SubscriptionRealmProxy.insert(realm, (io.quarafen.quarafen.model.Subscription) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
                io.realm.FlyerRealmProxy.insert(realm, (io.quarafen.quarafen.model.Flyer) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
                io.realm.ChatGroupMemberRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatGroupMember) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
                io.realm.ContactRealmProxy.insert(realm, (io.quarafen.quarafen.model.Contact) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
                io.realm.ChatRoomRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatRoom) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
                io.realm.ContactMethodRealmProxy.insert(realm, (io.quarafen.quarafen.model.ContactMethod) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
                io.realm.UploadDataRealmProxy.insert(realm, (io.quarafen.quarafen.model.UploadData) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
                io.realm.EmojiRealmProxy.insert(realm, (io.quarafen.quarafen.model.Emoji) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
                io.realm.FeedUserRealmProxy.insert(realm, (io.quarafen.quarafen.model.FeedUser) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
                io.realm.MediumRealmProxy.insert(realm, (io.quarafen.quarafen.model.Medium) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
                io.realm.EventPartnerDataRealmProxy.insert(realm, (io.quarafen.quarafen.model.EventPartnerData) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
                io.realm.TicketTypeRealmProxy.insert(realm, (io.quarafen.quarafen.model.TicketType) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
                io.realm.GlobalRealmProxy.insert(realm, (io.quarafen.quarafen.model.Global) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
                io.realm.ChatReactionRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatReaction) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
                io.realm.PostCommentRealmProxy.insert(realm, (io.quarafen.quarafen.model.PostComment) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
                io.realm.MediumLikeRealmProxy.insert(realm, (io.quarafen.quarafen.model.MediumLike) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
                io.realm.PartnerRealmProxy.insert(realm, (io.quarafen.quarafen.model.Partner) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
                io.realm.ChatMessageLinkRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatMessageLink) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
                io.realm.UploadRealmProxy.insert(realm, (io.quarafen.quarafen.model.Upload) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
                io.realm.PostMessageRealmProxy.insert(realm, (io.quarafen.quarafen.model.PostMessage) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
                io.realm.EventUpdateRealmProxy.insert(realm, (io.quarafen.quarafen.model.EventUpdate) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
                io.realm.CommunityTopicRealmProxy.insert(realm, (io.quarafen.quarafen.model.CommunityTopic) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
                io.realm.EventRealmProxy.insert(realm, (io.quarafen.quarafen.model.Event) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
                io.realm.CommunityRealmProxy.insert(realm, (io.quarafen.quarafen.model.Community) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
                io.realm.PostMessagePartRealmProxy.insert(realm, (io.quarafen.quarafen.model.PostMessagePart) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
                io.realm.ChatMentionGroupRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatMentionGroup) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
                io.realm.FlyerDesignRealmProxy.insert(realm, (io.quarafen.quarafen.model.FlyerDesign) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
                io.realm.FeedItemRealmProxy.insert(realm, (io.quarafen.quarafen.model.FeedItem) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
                io.realm.CommunityMemberRealmProxy.insert(realm, (io.quarafen.quarafen.model.CommunityMember) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
                io.realm.PostMessageReactRealmProxy.insert(realm, (io.quarafen.quarafen.model.PostMessageReact) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
                io.realm.Upload2RealmProxy.insert(realm, (io.quarafen.quarafen.model.Upload2) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
                io.realm.ConnectionRealmProxy.insert(realm, (io.quarafen.quarafen.model.Connection) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
                // ChatMessage, the last branch, inserts its first element after 49 failed
                // comparisons.
                io.realm.ChatMessageRealmProxy.insert(realm, (io.quarafen.quarafen.model.ChatMessage) object, cache);
            } else {
                // Thrown before the iterator is touched again, so when the first element's class
                // is unknown, no element of the collection is inserted.
                throw getMissingProxyClassException(clazz);
            }
            // A one-element collection stops here: hasNext is false and the proxy's iterator
            // insert is never called. With two or more elements, the remaining ones are still
            // waiting in the iterator.
            if (iterator.hasNext()) {
                // Repeats the chain with the clazz found from the first element, so it always
                // picks the same proxy as the first chain did.
                if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
                    // Passes the iterator, not the collection. The proxy sees only the elements
                    // after the first, and the cache map it gets is the same instance the first
                    // insert already used.
                    io.realm.LinkPreviewRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
                    io.realm.RealmStringRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
                    io.realm.EventLinkRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
                    io.realm.ChatImageUploadRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
                    io.realm.SharedEventRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
                    io.realm.NotifRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
                    io.realm.UserRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
                    io.realm.FeedChatRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
                    io.realm.ImportedContactRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
                    io.realm.SearchableEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
                    io.realm.ChatGroupRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
                    io.realm.LocationRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
                    io.realm.OrderRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
                    io.realm.PostRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
                    io.realm.MediumCommentRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
                    io.realm.InvitationRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
                    // Continuing the three-Ticket example: TicketRealmProxy receives the iterator
                    // at the second element and, through the shared cache, sees what the first
                    // insert recorded. It processes the remaining two Tickets.
                    io.realm.TicketRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
                    io.realm.SubscriptionRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
                    io.realm.FlyerRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
                    io.realm.ChatGroupMemberRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
                    io.realm.ContactRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
                    io.realm.ChatRoomRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
                    io.realm.ContactMethodRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
                    io.realm.UploadDataRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
                    io.realm.EmojiRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
                    io.realm.FeedUserRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
                    io.realm.MediumRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
                    io.realm.EventPartnerDataRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
                    io.realm.TicketTypeRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
                    io.realm.GlobalRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
                    io.realm.ChatReactionRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
                    io.realm.PostCommentRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
                    io.realm.MediumLikeRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
                    io.realm.PartnerRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
                    io.realm.ChatMessageLinkRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
                    io.realm.UploadRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
                    io.realm.PostMessageRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
                    io.realm.EventUpdateRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
                    io.realm.CommunityTopicRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
                    io.realm.EventRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
                    io.realm.CommunityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
                    io.realm.PostMessagePartRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
                    io.realm.ChatMentionGroupRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
                    io.realm.FlyerDesignRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
                    io.realm.FeedItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
                    io.realm.CommunityMemberRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
                    io.realm.PostMessageReactRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
                    io.realm.Upload2RealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
                    io.realm.ConnectionRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
                    // The rest of a ChatMessage collection goes to ChatMessageRealmProxy after the
                    // same 49 failed comparisons as for the first element.
                    io.realm.ChatMessageRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Inserts obj, or updates its stored version, through the matching proxy's static
     * insertOrUpdate, with the caller's cache passed on as the same map instance. Like insert, it
     * takes the class from the object and makes no checkClass call.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel,Long> cache) {
        // Class derivation identical to insert: a proxy instance gives its model superclass, and a
        // plain object gives its own class.
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Only the exact derived class matches, so a plain object of a class extending LinkPreview
        // finds no branch and reaches the final throw.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // The cast to LinkPreview holds for both a plain and a proxy LinkPreview, because the
            // proxy extends LinkPreview.
            io.realm.LinkPreviewRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.LinkPreview) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            io.realm.RealmStringRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.RealmString) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            io.realm.EventLinkRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.EventLink) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            io.realm.ChatImageUploadRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatImageUpload) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            io.realm.SharedEventRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.SharedEvent) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            io.realm.NotifRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Notif) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            // A User, managed or not, matches on the seventh comparison and reaches
            // UserRealmProxy.insertOrUpdate with the caller's cache.
            io.realm.UserRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.User) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            io.realm.FeedChatRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.FeedChat) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            io.realm.ImportedContactRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ImportedContact) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            io.realm.SearchableEntityRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.SearchableEntity) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            io.realm.ChatGroupRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatGroup) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            io.realm.LocationRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Location) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            io.realm.OrderRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Order) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            io.realm.PostRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Post) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            // MediumComment is the fifteenth test, well before Medium at twenty-seventh. The order
            // has no effect, because Medium objects fail this identity test.
            io.realm.MediumCommentRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.MediumComment) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            io.realm.InvitationRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Invitation) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            io.realm.TicketRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Ticket) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            io.realm.SubscriptionRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Subscription) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            io.realm.FlyerRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Flyer) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            io.realm.ChatGroupMemberRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatGroupMember) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            io.realm.ContactRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Contact) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            io.realm.ChatRoomRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatRoom) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            io.realm.ContactMethodRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ContactMethod) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            io.realm.UploadDataRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.UploadData) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            io.realm.EmojiRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Emoji) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            io.realm.FeedUserRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.FeedUser) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            // Medium matches twenty-seventh, after failing the MediumComment test at fifteenth.
            io.realm.MediumRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Medium) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            io.realm.EventPartnerDataRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.EventPartnerData) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            io.realm.TicketTypeRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.TicketType) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            io.realm.GlobalRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Global) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            io.realm.ChatReactionRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatReaction) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            io.realm.PostCommentRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.PostComment) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            // MediumLike is reached on the thirty-third comparison, after both the MediumComment
            // and Medium tests have failed for it.
            io.realm.MediumLikeRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.MediumLike) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            io.realm.PartnerRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Partner) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            io.realm.ChatMessageLinkRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatMessageLink) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            io.realm.UploadRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Upload) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            io.realm.PostMessageRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.PostMessage) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            io.realm.EventUpdateRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.EventUpdate) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            io.realm.CommunityTopicRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.CommunityTopic) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            io.realm.EventRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Event) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            io.realm.CommunityRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Community) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            io.realm.PostMessagePartRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.PostMessagePart) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            io.realm.ChatMentionGroupRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatMentionGroup) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            io.realm.FlyerDesignRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.FlyerDesign) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            io.realm.FeedItemRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.FeedItem) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            io.realm.CommunityMemberRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.CommunityMember) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            io.realm.PostMessageReactRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.PostMessageReact) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            io.realm.Upload2RealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Upload2) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            io.realm.ConnectionRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Connection) obj, cache);
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // ChatMessage is routed after 49 failed comparisons.
            io.realm.ChatMessageRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatMessage) obj, cache);
        } else {
            // An object whose derived class matches none of the 50 is neither inserted nor
            // updated; the exception leaves the method instead.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The insertOrUpdate version of the bulk insert above. The first element picks the proxy and
     * is handled alone, and the remaining elements go to that proxy's iterator insertOrUpdate,
     * with one cache map shared by both calls.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        // The iterator keeps its position between the two phases, so after the first next() the
        // proxy's iterator call starts at the second element.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        // Stays null for an empty collection and is otherwise replaced by the first element.
        RealmModel object = null;
        // One map per call, sized to the element count. Both proxy calls below receive this same
        // instance, so entries from the first call are visible to the second.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // With no elements, the method returns without calling any proxy.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The class taken from the first element is used for both chains. Later elements are
            // never inspected here, so a collection that starts with a Post sends all of its
            // elements to PostRealmProxy.
            if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
                // Handles the first element alone, before the iterator hand-off, and records into
                // the shared cache.
                io.realm.LinkPreviewRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.LinkPreview) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
                io.realm.RealmStringRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.RealmString) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
                io.realm.EventLinkRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.EventLink) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
                io.realm.ChatImageUploadRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatImageUpload) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
                io.realm.SharedEventRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.SharedEvent) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
                io.realm.NotifRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Notif) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
                io.realm.UserRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.User) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
                io.realm.FeedChatRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.FeedChat) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
                io.realm.ImportedContactRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ImportedContact) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
                io.realm.SearchableEntityRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.SearchableEntity) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
                io.realm.ChatGroupRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatGroup) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
                io.realm.LocationRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Location) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
                io.realm.OrderRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Order) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
                io.realm.PostRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Post) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
                io.realm.MediumCommentRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.MediumComment) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
                io.realm.InvitationRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Invitation) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
                // Worked trace: for two Tickets, the first matches here after 17 comparisons and
                // is handled alone; the iterator, left at the second Ticket, then goes to the
                // iterator insertOrUpdate of TicketRealmProxy, which has one element left to
                // process.
                io.realm.TicketRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Ticket) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
                io.realm.SubscriptionRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Subscription) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
                io.realm.FlyerRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Flyer) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
                io.realm.ChatGroupMemberRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatGroupMember) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
                io.realm.ContactRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Contact) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
                io.realm.ChatRoomRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatRoom) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
                io.realm.ContactMethodRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ContactMethod) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
                io.realm.UploadDataRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.UploadData) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
                io.realm.EmojiRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Emoji) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
                io.realm.FeedUserRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.FeedUser) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
                io.realm.MediumRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Medium) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
                io.realm.EventPartnerDataRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.EventPartnerData) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
                io.realm.TicketTypeRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.TicketType) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
                io.realm.GlobalRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Global) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
                io.realm.ChatReactionRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatReaction) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
                io.realm.PostCommentRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.PostComment) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
                io.realm.MediumLikeRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.MediumLike) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
                io.realm.PartnerRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Partner) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
                io.realm.ChatMessageLinkRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatMessageLink) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
                io.realm.UploadRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Upload) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
                io.realm.PostMessageRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.PostMessage) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
                io.realm.EventUpdateRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.EventUpdate) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
                io.realm.CommunityTopicRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.CommunityTopic) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
                io.realm.EventRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Event) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
                io.realm.CommunityRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Community) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
                io.realm.PostMessagePartRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.PostMessagePart) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
                io.realm.ChatMentionGroupRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatMentionGroup) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
                io.realm.FlyerDesignRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.FlyerDesign) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
                io.realm.FeedItemRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.FeedItem) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
                io.realm.CommunityMemberRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.CommunityMember) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
                io.realm.PostMessageReactRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.PostMessageReact) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
                io.realm.Upload2RealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Upload2) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
                io.realm.ConnectionRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.Connection) object, cache);
            } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
                // The first ChatMessage is handled after 49 failed comparisons.
                io.realm.ChatMessageRealmProxy.insertOrUpdate(realm, (io.quarafen.quarafen.model.ChatMessage) object, cache);
            } else {
                // Thrown before the iterator hand-off, so when the first element's class is
                // unknown, no element is written.
                throw getMissingProxyClassException(clazz);
            }
            // A single-element collection ends here, and the iterator variant of insertOrUpdate is
            // not called.
            if (iterator.hasNext()) {
                // Same clazz and branch order as the first chain, so this chain selects the same
                // proxy.
                if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
                    // The proxy receives the partly consumed iterator and the shared cache, and it
                    // handles every remaining element.
                    io.realm.LinkPreviewRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
                    io.realm.RealmStringRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
                    io.realm.EventLinkRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
                    io.realm.ChatImageUploadRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
                    io.realm.SharedEventRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
                    io.realm.NotifRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
                    io.realm.UserRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
                    io.realm.FeedChatRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
                    io.realm.ImportedContactRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
                    io.realm.SearchableEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
                    io.realm.ChatGroupRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
                    io.realm.LocationRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
                    io.realm.OrderRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
                    io.realm.PostRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
                    io.realm.MediumCommentRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
                    io.realm.InvitationRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
                    // Completes the two-Ticket example: TicketRealmProxy gets the iterator at the
                    // second Ticket and the cache already holding what the first call recorded.
                    io.realm.TicketRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
                    io.realm.SubscriptionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
                    io.realm.FlyerRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
                    io.realm.ChatGroupMemberRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
                    io.realm.ContactRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
                    io.realm.ChatRoomRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
                    io.realm.ContactMethodRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
                    io.realm.UploadDataRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
                    io.realm.EmojiRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
                    io.realm.FeedUserRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
                    io.realm.MediumRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
                    io.realm.EventPartnerDataRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
                    io.realm.TicketTypeRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
                    io.realm.GlobalRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
                    io.realm.ChatReactionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
                    io.realm.PostCommentRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
                    io.realm.MediumLikeRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
                    io.realm.PartnerRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
                    io.realm.ChatMessageLinkRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
                    io.realm.UploadRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
                    io.realm.PostMessageRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
                    io.realm.EventUpdateRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
                    io.realm.CommunityTopicRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
                    io.realm.EventRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
                    io.realm.CommunityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
                    io.realm.PostMessagePartRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
                    io.realm.ChatMentionGroupRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
                    io.realm.FlyerDesignRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
                    io.realm.FeedItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
                    io.realm.CommunityMemberRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
                    io.realm.PostMessageReactRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
                    io.realm.Upload2RealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
                    io.realm.ConnectionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
                    // The remaining ChatMessages go through ChatMessageRealmProxy's iterator
                    // insertOrUpdate.
                    io.realm.ChatMessageRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates or updates one object from a JSONObject through the matching proxy. update is passed
     * on unchanged, and a JSONException from the proxy leaves this method unchanged because the
     * method declares it.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Unlike copyOrUpdate and insert, this method receives the class explicitly, so checkClass
        // guards the chain and the JSON is never handed to a proxy for a rejected class.
        checkClass(clazz);

        // The class the caller names decides the route. The JSON content plays no part in choosing
        // the proxy.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // clazz.cast types the proxy's result as E; realm, json and update reach
            // LinkPreviewRealmProxy in their original order.
            return clazz.cast(io.realm.LinkPreviewRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            return clazz.cast(io.realm.RealmStringRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return clazz.cast(io.realm.EventLinkRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return clazz.cast(io.realm.ChatImageUploadRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return clazz.cast(io.realm.SharedEventRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return clazz.cast(io.realm.NotifRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            // A request naming User matches on the seventh comparison, and UserRealmProxy parses
            // the JSONObject.
            return clazz.cast(io.realm.UserRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            return clazz.cast(io.realm.FeedChatRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            // ImportedContact is the ninth test, and its JSON goes to ImportedContactRealmProxy,
            // not to the Contact proxy at position twenty-one.
            return clazz.cast(io.realm.ImportedContactRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return clazz.cast(io.realm.SearchableEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            return clazz.cast(io.realm.ChatGroupRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            return clazz.cast(io.realm.LocationRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return clazz.cast(io.realm.OrderRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            return clazz.cast(io.realm.PostRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return clazz.cast(io.realm.MediumCommentRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            return clazz.cast(io.realm.InvitationRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            return clazz.cast(io.realm.TicketRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return clazz.cast(io.realm.SubscriptionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            return clazz.cast(io.realm.FlyerRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            return clazz.cast(io.realm.ChatGroupMemberRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            return clazz.cast(io.realm.ContactRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            return clazz.cast(io.realm.ChatRoomRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            // ContactMethod is matched twenty-third, and its JSON is parsed by
            // ContactMethodRealmProxy alone.
            return clazz.cast(io.realm.ContactMethodRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return clazz.cast(io.realm.UploadDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            return clazz.cast(io.realm.EmojiRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return clazz.cast(io.realm.FeedUserRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return clazz.cast(io.realm.MediumRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return clazz.cast(io.realm.EventPartnerDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            return clazz.cast(io.realm.TicketTypeRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            return clazz.cast(io.realm.GlobalRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return clazz.cast(io.realm.ChatReactionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return clazz.cast(io.realm.PostCommentRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return clazz.cast(io.realm.MediumLikeRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return clazz.cast(io.realm.PartnerRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return clazz.cast(io.realm.ChatMessageLinkRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            return clazz.cast(io.realm.UploadRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return clazz.cast(io.realm.PostMessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return clazz.cast(io.realm.EventUpdateRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            return clazz.cast(io.realm.CommunityTopicRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            // Event matches fortieth. EventLink, EventUpdate and SharedEvent requests reach their
            // own proxies, which parse their own JSON.
            return clazz.cast(io.realm.EventRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            return clazz.cast(io.realm.CommunityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return clazz.cast(io.realm.PostMessagePartRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return clazz.cast(io.realm.ChatMentionGroupRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            return clazz.cast(io.realm.FlyerDesignRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            return clazz.cast(io.realm.FeedItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            return clazz.cast(io.realm.CommunityMemberRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return clazz.cast(io.realm.PostMessageReactRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            return clazz.cast(io.realm.Upload2RealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return clazz.cast(io.realm.ConnectionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // A ChatMessage JSONObject is routed after 49 failed comparisons.
            return clazz.cast(io.realm.ChatMessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            // Reached when the named class passes checkClass but is none of the 50; the JSONObject
            // is left unparsed.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates one object by reading from an android.util.JsonReader through the matching proxy. It
     * takes no update flag, unlike the JSONObject variant, so this method offers no choice between
     * create and update. An IOException from the proxy leaves this method unchanged.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // checkClass runs before any reading, so a rejected class throws before any proxy method
        // reads from the reader.
        checkClass(clazz);

        // Routing depends only on clazz; the reader is not consulted until a proxy receives it.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // The reader goes to the proxy as the same object, and clazz.cast types the created
            // object as E.
            return clazz.cast(io.realm.LinkPreviewRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            return clazz.cast(io.realm.RealmStringRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return clazz.cast(io.realm.EventLinkRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return clazz.cast(io.realm.ChatImageUploadRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return clazz.cast(io.realm.SharedEventRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return clazz.cast(io.realm.NotifRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            // A User stream is routed on the seventh comparison to
            // UserRealmProxy.createUsingJsonStream.
            return clazz.cast(io.realm.UserRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            return clazz.cast(io.realm.FeedChatRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            return clazz.cast(io.realm.ImportedContactRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return clazz.cast(io.realm.SearchableEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            return clazz.cast(io.realm.ChatGroupRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            return clazz.cast(io.realm.LocationRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return clazz.cast(io.realm.OrderRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            return clazz.cast(io.realm.PostRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return clazz.cast(io.realm.MediumCommentRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            return clazz.cast(io.realm.InvitationRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            return clazz.cast(io.realm.TicketRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return clazz.cast(io.realm.SubscriptionRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            // Flyer matches nineteenth, and FlyerDesign streams continue to their own branch at
            // position forty-four.
            return clazz.cast(io.realm.FlyerRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            return clazz.cast(io.realm.ChatGroupMemberRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            return clazz.cast(io.realm.ContactRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            return clazz.cast(io.realm.ChatRoomRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            return clazz.cast(io.realm.ContactMethodRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return clazz.cast(io.realm.UploadDataRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            return clazz.cast(io.realm.EmojiRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return clazz.cast(io.realm.FeedUserRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return clazz.cast(io.realm.MediumRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return clazz.cast(io.realm.EventPartnerDataRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            return clazz.cast(io.realm.TicketTypeRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            return clazz.cast(io.realm.GlobalRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return clazz.cast(io.realm.ChatReactionRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return clazz.cast(io.realm.PostCommentRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return clazz.cast(io.realm.MediumLikeRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return clazz.cast(io.realm.PartnerRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return clazz.cast(io.realm.ChatMessageLinkRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            return clazz.cast(io.realm.UploadRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return clazz.cast(io.realm.PostMessageRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return clazz.cast(io.realm.EventUpdateRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            return clazz.cast(io.realm.CommunityTopicRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            // Event is matched at position forty; its stream is read by EventRealmProxy.
            return clazz.cast(io.realm.EventRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            return clazz.cast(io.realm.CommunityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return clazz.cast(io.realm.PostMessagePartRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return clazz.cast(io.realm.ChatMentionGroupRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            return clazz.cast(io.realm.FlyerDesignRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            return clazz.cast(io.realm.FeedItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            return clazz.cast(io.realm.CommunityMemberRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return clazz.cast(io.realm.PostMessageReactRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            return clazz.cast(io.realm.Upload2RealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return clazz.cast(io.realm.ConnectionRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // A ChatMessage stream is handed over after 49 failed comparisons.
            return clazz.cast(io.realm.ChatMessageRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            // When no branch matches, the exception is thrown before any proxy has read from the
            // reader.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Produces an unmanaged copy of a managed object through the matching proxy's
     * createDetachedCopy. maxDepth and cache are passed on unchanged, and the result is cast back
     * to E.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Always takes the superclass, without the RealmObjectProxy check used elsewhere, so
        // realmObject must be a proxy instance. For an unmanaged model object the superclass is
        // whatever the model extends, which matches none of the branches, so the call ends in the
        // final throw. A null realmObject throws NullPointerException here.
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // The class obtained from the superclass is compared by identity, so a proxy of a
        // LinkPreview matches here.
        if (clazz.equals(io.quarafen.quarafen.model.LinkPreview.class)) {
            // The literal 0 is the starting depth for this top-level object and maxDepth is the
            // caller's limit; both go to the proxy with the shared cache.
            return clazz.cast(io.realm.LinkPreviewRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.LinkPreview) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.RealmString.class)) {
            return clazz.cast(io.realm.RealmStringRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.RealmString) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventLink.class)) {
            return clazz.cast(io.realm.EventLinkRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.EventLink) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatImageUpload.class)) {
            return clazz.cast(io.realm.ChatImageUploadRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ChatImageUpload) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.SharedEvent.class)) {
            return clazz.cast(io.realm.SharedEventRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.SharedEvent) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Notif.class)) {
            return clazz.cast(io.realm.NotifRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Notif) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.User.class)) {
            // A managed User, that is a UserRealmProxy whose superclass is User, matches on the
            // seventh comparison.
            return clazz.cast(io.realm.UserRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.User) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedChat.class)) {
            return clazz.cast(io.realm.FeedChatRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.FeedChat) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ImportedContact.class)) {
            return clazz.cast(io.realm.ImportedContactRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ImportedContact) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.SearchableEntity.class)) {
            return clazz.cast(io.realm.SearchableEntityRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.SearchableEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroup.class)) {
            return clazz.cast(io.realm.ChatGroupRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ChatGroup) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Location.class)) {
            return clazz.cast(io.realm.LocationRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Location) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Order.class)) {
            return clazz.cast(io.realm.OrderRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Order) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Post.class)) {
            return clazz.cast(io.realm.PostRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Post) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumComment.class)) {
            return clazz.cast(io.realm.MediumCommentRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.MediumComment) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Invitation.class)) {
            return clazz.cast(io.realm.InvitationRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Invitation) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Ticket.class)) {
            return clazz.cast(io.realm.TicketRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Ticket) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Subscription.class)) {
            return clazz.cast(io.realm.SubscriptionRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Subscription) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Flyer.class)) {
            return clazz.cast(io.realm.FlyerRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Flyer) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatGroupMember.class)) {
            // A ChatGroupMember proxy matches twentieth and never the ChatGroup branch at position
            // eleven, because the superclass is compared exactly.
            return clazz.cast(io.realm.ChatGroupMemberRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ChatGroupMember) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Contact.class)) {
            return clazz.cast(io.realm.ContactRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Contact) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatRoom.class)) {
            return clazz.cast(io.realm.ChatRoomRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ChatRoom) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ContactMethod.class)) {
            return clazz.cast(io.realm.ContactMethodRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ContactMethod) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.UploadData.class)) {
            return clazz.cast(io.realm.UploadDataRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.UploadData) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Emoji.class)) {
            return clazz.cast(io.realm.EmojiRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Emoji) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedUser.class)) {
            return clazz.cast(io.realm.FeedUserRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.FeedUser) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Medium.class)) {
            return clazz.cast(io.realm.MediumRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Medium) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventPartnerData.class)) {
            return clazz.cast(io.realm.EventPartnerDataRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.EventPartnerData) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.TicketType.class)) {
            return clazz.cast(io.realm.TicketTypeRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.TicketType) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Global.class)) {
            return clazz.cast(io.realm.GlobalRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Global) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatReaction.class)) {
            return clazz.cast(io.realm.ChatReactionRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ChatReaction) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostComment.class)) {
            return clazz.cast(io.realm.PostCommentRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.PostComment) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.MediumLike.class)) {
            return clazz.cast(io.realm.MediumLikeRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.MediumLike) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Partner.class)) {
            return clazz.cast(io.realm.PartnerRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Partner) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessageLink.class)) {
            return clazz.cast(io.realm.ChatMessageLinkRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ChatMessageLink) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload.class)) {
            return clazz.cast(io.realm.UploadRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Upload) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessage.class)) {
            return clazz.cast(io.realm.PostMessageRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.PostMessage) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.EventUpdate.class)) {
            return clazz.cast(io.realm.EventUpdateRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.EventUpdate) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityTopic.class)) {
            return clazz.cast(io.realm.CommunityTopicRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.CommunityTopic) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Event.class)) {
            return clazz.cast(io.realm.EventRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Event) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Community.class)) {
            return clazz.cast(io.realm.CommunityRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Community) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessagePart.class)) {
            return clazz.cast(io.realm.PostMessagePartRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.PostMessagePart) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMentionGroup.class)) {
            return clazz.cast(io.realm.ChatMentionGroupRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ChatMentionGroup) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.FlyerDesign.class)) {
            return clazz.cast(io.realm.FlyerDesignRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.FlyerDesign) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.FeedItem.class)) {
            // FeedItem is matched at position forty-five, and the copy starts at depth 0 like
            // every other branch.
            return clazz.cast(io.realm.FeedItemRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.FeedItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.CommunityMember.class)) {
            return clazz.cast(io.realm.CommunityMemberRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.CommunityMember) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.PostMessageReact.class)) {
            return clazz.cast(io.realm.PostMessageReactRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.PostMessageReact) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Upload2.class)) {
            return clazz.cast(io.realm.Upload2RealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Upload2) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.Connection.class)) {
            return clazz.cast(io.realm.ConnectionRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.Connection) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(io.quarafen.quarafen.model.ChatMessage.class)) {
            // A ChatMessage proxy is copied after 49 failed comparisons.
            return clazz.cast(io.realm.ChatMessageRealmProxy.createDetachedCopy((io.quarafen.quarafen.model.ChatMessage) realmObject, 0, maxDepth, cache));
        } else {
            // Reached when the superclass of the runtime class is none of the 50, for example when
            // an unmanaged object was passed. Nothing is copied, and the exception comes from
            // getMissingProxyClassException.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reports a fixed answer; it reads no state and does no work.
     */
    @Override
    public boolean transformerApplied() {
        // The constant true is the same for every instance and every call.
        return true;
    }
}
