/*
 * Acts as the single entry point for the doctor client. Most public methods pass their arguments
 * unchanged to one per-domain singleton manager and return that manager's answer: login, friends,
 * chat groups, questionnaires, articles, knowledge, self info, quick responses, remind messages
 * and others. Load and submit methods report back through CommonCallback or ParametersCallback,
 * while getters return the manager's answer directly with no callback. Login state is read from
 * LoginManager, which logout keeps, and logout releases the other managers only after LoginManager
 * reports success. ClientManager holds no state of its own besides its lazily created singleton.
 */
package com.sydenix.ubreath.doctor.core;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.doctor.core.data.ArticleInfo;
import com.sydenix.ubreath.doctor.core.data.BaseRequestInfo;
import com.sydenix.ubreath.doctor.core.data.CarouselInfo;
import com.sydenix.ubreath.doctor.core.data.DepartmentInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorPositionInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorRegisterInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.doctor.core.data.HospitalInfo;
import com.sydenix.ubreath.doctor.core.data.KnowledgeInfo;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireInfo;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireModel;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireStatisticalInfo;
import com.sydenix.ubreath.doctor.core.data.QuickResponseInfo;
import com.sydenix.ubreath.doctor.core.data.RemindMessageInfo;
import com.sydenix.ubreath.doctor.core.data.SimpleUserInfo;
import com.squareup.okhttp.OkHttpClient;

import java.util.List;

/**
 * <b>功能描述：</b>总请求接口调度器<br>
 */
public class ClientManager {
    /**
     * Besides being a name string, this constant is the monitor that getInstance synchronizes on
     * when it creates the singleton.
     */
    private final static String TAG = "ClientManager";
    /**
     * Volatile so that a thread reading this field outside the lock in getInstance sees either
     * null or a fully constructed instance, never a partly built one.
     */
    private static volatile ClientManager mManager;

    /**
     * Private so that getInstance is the only way to obtain a ClientManager.
     */
    private ClientManager() {

    }

    /**
     * Double-checked locking. The first null check skips the lock once the instance exists. The
     * second check, inside the lock, covers two threads that both saw null: thread A creates and
     * stores the instance, and thread B then enters the block, finds it set and returns it instead
     * of building a second one.
     */
    public static ClientManager getInstance() {
        if (null != mManager) {
            return mManager;
        }
        synchronized (TAG) {
            if (null != mManager) {
                return mManager;
            }
            mManager = new ClientManager();
            return mManager;
        }
    }

    /**
     * Calls clearCaches on the existing instances of eight managers and does not release any
     * instance. Compare releaseAllManagers, which drops the instances of a partly different set of
     * managers.
     */
    public void clearCaches() {
        ArticleInfoManager.getInstance().clearCaches();
        CarouselInfoManager.getInstance().clearCaches();
        ChatGroupManager.getInstance().clearCaches();
        FriendManager.getInstance().clearCaches();
        KnowledgeManager.getInstance().clearCaches();
        QuestionnaireManager.getInstance().clearCaches();
        QuickResponseManager.getInstance().clearCaches();
        RemindMessageManager.getInstance().clearCaches();
    }

    /**
     * 获取请求对象
     */
    public OkHttpClient getClient() {
        // 尝试获取登陆态
        OkHttpClient client = HttpClientManager.getInstance().getClient();
        // The auto-login attempt is started here with empty callbacks, and its boolean result is
        // discarded. The client was fetched before the attempt and is returned whatever the
        // outcome, so callers learn about login only through LoginManager's state, for example via
        // isLogin.
        tryAutoLogin(new CommonCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String state) {
            }
        });
        return client;
    }

    /**
     * 释放所有Manager的内存占用
     */
    public void releaseAllManagers() {
        // Calls the static releaseInstance on eight managers. CarouselInfoManager,
        // SimpleUserInfoManager and PatientDetailsManager are not in this list, so their instances
        // persist across this call and across a successful logout.
        ArticleInfoManager.releaseInstance();
        ChatGroupManager.releaseInstance();
        KnowledgeManager.releaseInstance();
        QuestionnaireManager.releaseInstance();
        FriendManager.releaseInstance();
        QuickResponseManager.releaseInstance();
        SelfInfoManager.releaseInstance();
        RemindMessageManager.releaseInstance();
        // never release LoginManager's instance.
    }

    /**
     * The outcome arrives only through the callback, and identity getters such as getUserId read
     * whatever LoginManager holds afterwards.
     */
    public void login(@NonNull String phone, @NonNull String passwd, @NonNull CommonCallback callback) {
        LoginManager.getInstance().login(phone, passwd, callback);
    }

    /**
     * Wraps the caller's callback so that local manager data is dropped only when LoginManager
     * reports a successful logout.
     */
    public void logout(@NonNull CommonCallback callback) {
        // A local class, so it can call the enclosing instance's releaseAllManagers. It keeps the
        // caller's callback to forward each outcome after its own work.
        class InnerCommonCallback implements CommonCallback {
            private CommonCallback callback;

            public InnerCommonCallback(CommonCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onSuccess() {
                // Managers are released before the caller is notified. Code in the caller's
                // onSuccess therefore already sees released managers, and it gets fresh ones from
                // any getInstance call it makes.
                releaseAllManagers();
                callback.onSuccess();
            }

            @Override
            public void onError(String state) {
                // On failure nothing is released, so every manager keeps the data it held before
                // the logout attempt.
                callback.onError(state);
            }
        }

        LoginManager.getInstance().logout(new InnerCommonCallback(callback));
    }

    /**
     * Returns LoginManager's immediate boolean answer, while the callback carries the eventual
     * result. getClient calls this on every request for a client.
     */
    public boolean tryAutoLogin(@NonNull CommonCallback callback) {
        return LoginManager.getInstance().tryAutoLogin(callback);
    }

    /**
     * These identity getters read from LoginManager, which releaseAllManagers never touches, so
     * they still answer after a successful logout. What they return then is up to LoginManager.
     */
    public String getPhone() {
        return LoginManager.getInstance().getPhone();
    }

    public String getHuanxinId() {
        return LoginManager.getInstance().getHuanxinId();
    }

    public String getUserId() {
        return LoginManager.getInstance().getUserId();
    }

    /**
     * Returns an int rather than a boolean. The meaning of each value is defined by LoginManager.
     */
    public int getIsAuthenticate() {
        return LoginManager.getInstance().getIsAuthenticate();
    }

    public boolean isLogin() {
        return LoginManager.getInstance().isLogin();
    }

    /**
     * The phone-code request methods take only the phone number. register, checkPhoneCodePasswd
     * and resetPasswd receive the code separately as their phoneCode argument.
     */
    public void getPhoneCodeRegister(@NonNull String phone, @NonNull CommonCallback callback) {
        LoginManager.getInstance().getPhoneCodeRegister(phone, callback);
    }

    public void register(@NonNull String phone, @NonNull String passwd, @NonNull String phoneCode, @NonNull CommonCallback callback) {
        LoginManager.getInstance().register(phone, passwd, phoneCode, callback);
    }

    public void getPhoneCodePasswd(@NonNull String phone, @NonNull CommonCallback callback) {
        LoginManager.getInstance().getPhoneCodePasswd(phone, callback);
    }

    public void checkPhoneCodePasswd(@NonNull String phone, @NonNull String phoneCode, @NonNull CommonCallback callback) {
        LoginManager.getInstance().checkPhoneCodePasswd(phone, phoneCode, callback);
    }

    public void resetPasswd(@NonNull String phone, @NonNull String passwd, @NonNull String phoneCode,
            @NonNull CommonCallback callback) {
        LoginManager.getInstance().resetPasswd(phone, passwd, phoneCode, callback);
    }

    public void changePasswd(@NonNull String oldPasswd, @NonNull String newPasswd, @NonNull CommonCallback callback) {
        // Forwards to LoginManager.changePassword, which has a different name from this method.
        LoginManager.getInstance().changePassword(oldPasswd, newPasswd, callback);
    }

    /**
     * Takes a callback for the asynchronous path and also returns a value right away. The overload
     * below takes no callback and answers from getSimpleUserInfoFromRamAndDB.
     */
    public SimpleUserInfo getSimpleUserInfo(String huanxinId, CommonCallback callback) {
        return SimpleUserInfoManager.getInstance().getSimpleUserInfo(huanxinId, callback);
    }

    public SimpleUserInfo getSimpleUserInfo(String huanxinId) {
        return SimpleUserInfoManager.getInstance().getSimpleUserInfoFromRamAndDB(huanxinId);
    }

    /**
     * loadCarousels fills CarouselInfoManager through the callback, and getCarousels reads that
     * manager's current list. Carousel data is cleared by clearCaches but its manager is not
     * released by releaseAllManagers.
     */
    public void loadCarousels(@NonNull CommonCallback callback) {
        CarouselInfoManager.getInstance().loadCarousels(callback);
    }

    public List<CarouselInfo> getCarousels() {
        return CarouselInfoManager.getInstance().getCarousels();
    }

    public void loadQuestionnaireStatisticals(@NonNull CommonCallback callback) {
        QuestionnaireManager.getInstance().loadQuestionnaireStatisticals(callback);
    }

    public void loadMyQuestionnaires(@NonNull CommonCallback callback) {
        QuestionnaireManager.getInstance().loadMyQuestionnaires(callback);
    }

    public void loadQuestionnaireRepertory(@NonNull CommonCallback callback) {
        QuestionnaireManager.getInstance().loadQuestionnaireRepertory(callback);
    }

    public void loadAllQuestionnaires(@NonNull CommonCallback callback) {
        QuestionnaireManager.getInstance().loadAllQuestionnaires(callback);
    }

    public void addMyQuestionnaire(@NonNull String questionnaireId, @NonNull CommonCallback callback) {
        QuestionnaireManager.getInstance().addMyQuestionnaire(questionnaireId, callback);
    }

    /**
     * Results come back as a list of QuestionnaireInfo in the callback, not in a manager getter.
     */
    public void loadQuestionnaireResults(@NonNull String questionnaireId,
            @NonNull ParametersCallback<List<QuestionnaireInfo>> callback) {
        QuestionnaireManager.getInstance().loadQuestionnaireResults(questionnaireId, callback);
    }

    public void sendQuestionnaire(@NonNull QuestionnaireModel questionnaire, @NonNull String userId,
            @NonNull ParametersCallback<QuestionnaireInfo> callback) {
        // Forwards the whole model to sendQuestionnaireId even though the target method's name
        // suggests an id. The callback carries a single QuestionnaireInfo.
        QuestionnaireManager.getInstance().sendQuestionnaireId(questionnaire, userId, callback);
    }

    /**
     * The same model is sent to every id in userIds in a single call, and the callback receives a
     * list of strings.
     */
    public void multiSendQuestionnaire(@NonNull QuestionnaireModel questionnaire, @NonNull List<String> userIds,
            @NonNull ParametersCallback<List<String>> callback) {
        QuestionnaireManager.getInstance().multiSendQuestionnaire(questionnaire, userIds, callback);
    }

    public List<QuestionnaireStatisticalInfo> getQuestionnaireStatisticals() {
        // Delegates to the manager's getter, which is named getmQuestionnaireStatisticals.
        return QuestionnaireManager.getInstance().getmQuestionnaireStatisticals();
    }

    public List<QuestionnaireModel> getMyQuestionnaires() {
        return QuestionnaireManager.getInstance().getMyQuestionnaires();
    }

    public List<QuestionnaireModel> getQuestionnairesFromRepertory() {
        return QuestionnaireManager.getInstance().getQuestionnairesFromRepertory();
    }

    public QuestionnaireModel getQuestionnaireFromRepertory(String id) {
        return QuestionnaireManager.getInstance().getQuestionnaireFromRepertory(id);
    }

    /**
     * page and number are passed through unchanged, so their base and limits are whatever
     * ArticleInfoManager applies. getArticles and getArticle read that manager's data.
     */
    public void loadArticles(int page, int number, @NonNull CommonCallback callback) {
        ArticleInfoManager.getInstance().loadArticles(page, number, callback);
    }

    public List<ArticleInfo> getArticles() {
        return ArticleInfoManager.getInstance().getArticles();
    }

    public ArticleInfo getArticle(String articleId) {
        return ArticleInfoManager.getInstance().getArticle(articleId);
    }

    /**
     * The friend, patient and doctor getters below read FriendManager synchronously, and the
     * matching load methods fill it through callbacks.
     */
    public PatientGroupInfo getPatientGroup(String groupId) {
        return FriendManager.getInstance().getPatientGroup(groupId);
    }

    public PatientInfo getPatient(String patientId) {
        return FriendManager.getInstance().getPatient(patientId);
    }

    public List<PatientGroupInfo> getPatientGroups() {
        return FriendManager.getInstance().getPatientGroups();
    }

    public List<PatientInfo> getPatients(String groupId) {
        return FriendManager.getInstance().getPatients(groupId);
    }

    public List<DoctorInfo> getDoctorFriends() {
        return FriendManager.getInstance().getDoctorFriends();
    }

    public DoctorInfo getDoctorFriend(String doctorId) {
        // Forwards to FriendManager.getDoctor, which has a different name from this method.
        return FriendManager.getInstance().getDoctor(doctorId);
    }

    public List<PatientInfo> getImportantPatients() {
        return FriendManager.getInstance().getImportantPatients();
    }

    public List<DoctorInfo> getRecommendDoctors() {
        return FriendManager.getInstance().getRecommendDoctors();
    }

    public void loadAllPatients(@NonNull CommonCallback callback) {
        FriendManager.getInstance().loadAllPatients(callback);
    }

    public void loadPatientGroups(@NonNull CommonCallback callback) {
        FriendManager.getInstance().loadPatientGroups(callback);
    }

    public void loadGroupPatients(@NonNull String groupId, @NonNull CommonCallback callback) {
        FriendManager.getInstance().loadGroupPatients(groupId, callback);
    }

    public void loadAllFriends(@NonNull CommonCallback callback) {
        FriendManager.getInstance().loadAllFriends(callback);
    }

    public void loadMyDoctorFriends(@NonNull CommonCallback callback) {
        FriendManager.getInstance().loadMyDoctorFriends(callback);
    }

    public void loadRecommendDoctors(@NonNull CommonCallback callback) {
        FriendManager.getInstance().loadRecommendDoctors(callback);
    }

    public void setPatientImportant(@NonNull String patientId, boolean important, @NonNull CommonCallback callback) {
        FriendManager.getInstance().setPatientImportant(patientId, important, callback);
    }

    /**
     * These counts come straight from FriendManager with no callback, so they reflect whatever it
     * has loaded so far.
     */
    public int getGroupPatientCount(String groupId) {
        return FriendManager.getInstance().getGroupPatientCount(groupId);
    }

    public int getImportantPatientCount() {
        return FriendManager.getInstance().getImportantPatientCount();
    }

    public int getDoctorCount() {
        return FriendManager.getInstance().getDoctorCount();
    }

    /**
     * Pages friend requests with the same page and number pair as loadArticles. The meaning of
     * both values is left to FriendManager.
     */
    public void loadFriendRequests(int page, int number, @NonNull CommonCallback callback) {
        FriendManager.getInstance().loadFriendRequests(page, number, callback);
    }

    public void loadUntreatedFriendRequestCount(@NonNull CommonCallback callback) {
        FriendManager.getInstance().loadUntreatedFriendRequestCount(callback);
    }

    public BaseRequestInfo getFriendRequest(String requestId) {
        return FriendManager.getInstance().getFriendRequest(requestId);
    }

    public List<BaseRequestInfo> getFriendRequests() {
        return FriendManager.getInstance().getFriendRequests();
    }

    public int getUntreatFriendRequestCount() {
        return FriendManager.getInstance().getUntreatFriendRequestCount();
    }

    /**
     * Accept and refuse take the whole request object rather than an id. getFriendRequest can
     * supply one by its requestId.
     */
    public void acceptFriendRequest(@NonNull BaseRequestInfo request, @NonNull CommonCallback callback) {
        FriendManager.getInstance().acceptFriendRequest(request, callback);
    }

    public void refuseFriendRequest(@NonNull BaseRequestInfo request, @NonNull CommonCallback callback) {
        FriendManager.getInstance().refuseFriendRequest(request, callback);
    }

    public void addDoctorRequest(@NonNull String doctorId, @NonNull CommonCallback callback) {
        FriendManager.getInstance().addDoctorRequest(doctorId, callback);
    }

    /**
     * One call serves both creating and editing a patient group. FriendManager decides which
     * happens from the groupId it receives.
     */
    public void createOrEditPatientGroup(@NonNull String groupId, @NonNull String groupName,
            @NonNull List<String> patientIds, @NonNull CommonCallback callback) {
        FriendManager.getInstance().createOrEditPatientGroup(groupId, groupName, patientIds, callback);
    }

    public void deletePatientGroup(@NonNull String groupId, @NonNull CommonCallback callback) {
        FriendManager.getInstance().deletePatientGroup(groupId, callback);
    }

    public void deleteFromPatientGroup(@NonNull String groupId, @NonNull String patientId, @NonNull CommonCallback callback) {
        FriendManager.getInstance().deleteFromPatientGroup(groupId, patientId, callback);
    }

    /**
     * newGroupName, unlike the other parameters, is not marked non-null, so a null value is passed
     * on unchanged.
     */
    public void modifyPatientGroup(@NonNull String patientId, @NonNull List<PatientGroupInfo> patientGroups,
            String newGroupName, @NonNull CommonCallback callback) {
        FriendManager.getInstance().modifyPatientGroup(patientId, patientGroups, newGroupName, callback);
    }

    public void loadDoctorDetails(@NonNull String doctorId, @NonNull ParametersCallback<DoctorInfo> callback) {
        FriendManager.getInstance().loadDoctorDetails(doctorId, callback);
    }

    public GroupInfo getChatGroup(String groupId) {
        return ChatGroupManager.getInstance().getChatGroup(groupId);
    }

    /**
     * Looks a chat group up by its huanxin id, while getChatGroup above looks it up by groupId.
     */
    public GroupInfo getChatGroupByHuanxinId(String huanxinId) {
        return ChatGroupManager.getInstance().getChatGroupByHuanxinId(huanxinId);
    }

    public List<GroupInfo> getChatGroups() {
        return ChatGroupManager.getInstance().getChatGroups();
    }

    public void loadChatGroups(@NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().loadChatGroups(callback);
    }

    public void loadGroupNotices(@NonNull String groupId, @NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().loadGroupNotices(groupId, callback);
    }

    public void deleteGroupNotice(@NonNull String noticeId, @NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().deleteGroupNotice(noticeId, callback);
    }

    /**
     * The callback returns a GroupNoticeInfo rather than a bare success signal.
     */
    public void addGroupNotice(@NonNull GroupNoticeInfo notice, @NonNull ParametersCallback<GroupNoticeInfo> callback) {
        ChatGroupManager.getInstance().addGroupNotice(notice, callback);
    }

    public void loadChatGroupMembers(@NonNull String groupId, @NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().loadChatGroupMembers(groupId, callback);
    }

    /**
     * groupName is not marked non-null, and patients and doctors are passed as separate id lists.
     */
    public void createChatGroup(String groupName, @NonNull List<String> patientIds, @NonNull List<String> doctorIds,
            @NonNull ParametersCallback<GroupInfo> callback) {
        ChatGroupManager.getInstance().createChatGroup(groupName, patientIds, doctorIds, callback);
    }

    public void changeChatGroupName(@NonNull String groupId, @NonNull String groupName, @NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().changeChatGroupName(groupId, groupName, callback);
    }

    public void exitChatGroup(@NonNull String groupId, @NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().exitChatGroup(groupId, callback);
    }

    /**
     * Member ids and member types travel as two separate lists. How they correspond is decided by
     * ChatGroupManager.
     */
    public void addChatGroupMembers(@NonNull String groupId, @NonNull List<String> memberids, @NonNull List<Integer> memberTypes,
            @NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().addChatGroupMembers(groupId, memberids, memberTypes, callback);
    }

    public void deleteChatGroupMember(@NonNull String groupId, @NonNull String memberid,
            @NonNull int memberType, @NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().deleteChatGroupMember(groupId, memberid, memberType, callback);
    }

    public void deleteChatGroupMembers(@NonNull String groupId, @NonNull List<String> memberIds,
            @NonNull List<Integer> memberTypes, @NonNull CommonCallback callback) {
        ChatGroupManager.getInstance().deleteChatGroupMembers(groupId, memberIds, memberTypes, callback);
    }

    public GroupNoticeInfo getGroupNotice(String noticeId) {
        return ChatGroupManager.getInstance().getGroupNotice(noticeId);
    }

    public List<GroupNoticeInfo> getGroupNotices(String groupId) {
        return ChatGroupManager.getInstance().getGroupNotices(groupId);
    }

    public GroupNoticeInfo getLastGroupNotice(String groupId) {
        return ChatGroupManager.getInstance().getLastGroupNotice(groupId);
    }

    /**
     * These unread-flag setters are synchronous and take no callback. The first one applies to
     * every notice of a group, the second to a single notice.
     */
    public void setAllGroupNoticeUnread(String groupId, boolean unread) {
        ChatGroupManager.getInstance().setAllGroupNoticeUnread(groupId, unread);
    }

    public void setGroupNoticeUnread(String noticeId, boolean unread) {
        ChatGroupManager.getInstance().setGroupNoticeUnread(noticeId, unread);
    }

    /**
     * Keyed by the group's huanxin id, not by the groupId used by most other chat-group methods.
     */
    public void setChatGroupNotNotified(String groupHuanxinId, boolean isNotNotified) {
        ChatGroupManager.getInstance().setChatGroupNotNotified(groupHuanxinId, isNotNotified);
    }

    public boolean isChatGroupNotNotified(String groupHuanxinId) {
        return ChatGroupManager.getInstance().isChatGroupNotNotified(groupHuanxinId);
    }

    public void loadPatientDetails(@NonNull String patientId, @NonNull ParametersCallback<PatientDetailsInfo> callback) {
        PatientDetailsManager.getInstance().loadPatientDetails(patientId, callback);
    }

    /**
     * Forwards to PatientDetailsManager.getPatientInfo. PatientDetailsManager is neither cleared
     * nor released by this class.
     */
    public PatientDetailsInfo getPatientDetail(String patientId) {
        return PatientDetailsManager.getInstance().getPatientInfo(patientId);
    }

    public void loadMyKnowledges(@NonNull CommonCallback callback) {
        KnowledgeManager.getInstance().loadMyKnowledges(callback);
    }

    public void loadAllKnowledges(@NonNull CommonCallback callback) {
        KnowledgeManager.getInstance().loadAllKnowledges(callback);
    }

    public void addMyKnowledge(@NonNull String knowledgeId, @NonNull CommonCallback callback) {
        KnowledgeManager.getInstance().addMyKnowledge(knowledgeId, callback);
    }

    public List<KnowledgeInfo> getMyKnowledges() {
        return KnowledgeManager.getInstance().getMyKnowledges();
    }

    public List<KnowledgeInfo> getKnowledges() {
        return KnowledgeManager.getInstance().getKnowledges();
    }

    public KnowledgeInfo getKnowledge(String knowledgeId) {
        return KnowledgeManager.getInstance().getKnowledge(knowledgeId);
    }

    /**
     * Forwards to SelfInfoManager.loadMyEcard. SelfInfoManager is released on logout but is not
     * part of clearCaches.
     */
    public void loadMyDoctorEcard(@NonNull CommonCallback callback) {
        SelfInfoManager.getInstance().loadMyEcard(callback);
    }

    public void loadClinicTime(@NonNull CommonCallback callback) {
        SelfInfoManager.getInstance().loadClinicTime(callback);
    }

    /**
     * The clinic time is passed as a single string, and getClinicTime returns a string in the same
     * way.
     */
    public void submitClinicTime(@NonNull String clinicTime, @NonNull CommonCallback callback) {
        SelfInfoManager.getInstance().submitClinicTime(clinicTime, callback);
    }

    public void loadHospitals(@NonNull CommonCallback callback) {
        SelfInfoManager.getInstance().loadHospitals(callback);
    }

    public void loadDepartments(@NonNull CommonCallback callback) {
        SelfInfoManager.getInstance().loadDepartments(callback);
    }

    public void loadDoctorPositions(@NonNull CommonCallback callback) {
        SelfInfoManager.getInstance().loadDoctorPositions(callback);
    }

    public void submitDoctorRegisterInfo(@NonNull DoctorRegisterInfo doctor, @NonNull CommonCallback callback) {
        SelfInfoManager.getInstance().submitDoctorRegisterInfo(doctor, callback);
    }

    public void submitDoctorPortrait(@NonNull Bitmap bmp, @NonNull CommonCallback callback) {
        // Forwards to SelfInfoManager.submitDoctorPotrait as that method is spelled. The bitmap
        // goes to SelfInfoManager unchanged.
        SelfInfoManager.getInstance().submitDoctorPotrait(bmp, callback);
    }

    public void submitAuthenticatePhoto(@NonNull Bitmap bmp, @NonNull CommonCallback callback) {
        SelfInfoManager.getInstance().submitAuthenticatePhoto(bmp, callback);
    }

    public String getClinicTime() {
        return SelfInfoManager.getInstance().getClinicTime();
    }

    public DoctorRegisterInfo getMyDoctorEcard() {
        return SelfInfoManager.getInstance().getMyDoctorEcard();
    }

    public String getMyName() {
        return SelfInfoManager.getInstance().getMyName();
    }

    public List<HospitalInfo> getHospitals() {
        return SelfInfoManager.getInstance().getHospitals();
    }

    public List<DepartmentInfo> getDepartments() {
        return SelfInfoManager.getInstance().getDepartments();
    }

    public List<DoctorPositionInfo> getDoctorPositions() {
        return SelfInfoManager.getInstance().getDoctorPositions();
    }

    /**
     * Lookups by id read from the lists that loadHospitals, loadDepartments and
     * loadDoctorPositions fill.
     */
    public HospitalInfo getHospital(String hosptialId) {
        return SelfInfoManager.getInstance().getHospital(hosptialId);
    }

    public DepartmentInfo getDepartment(String departmentId) {
        return SelfInfoManager.getInstance().getDepartment(departmentId);
    }

    public DoctorPositionInfo getDoctorPosition(String positonId) {
        return SelfInfoManager.getInstance().getDoctorPosition(positonId);
    }

    /**
     * Forwards to the plural loadQuickResponses. The add, edit and delete methods below take
     * content and ids as plain strings.
     */
    public void loadQuickResponse(@NonNull CommonCallback callback) {
        QuickResponseManager.getInstance().loadQuickResponses(callback);
    }

    public void addQuickResponse(@NonNull String content, @NonNull CommonCallback callback) {
        QuickResponseManager.getInstance().addQuickResponse(content, callback);
    }

    public void editQuickResponse(@NonNull String responseId, @NonNull String content, @NonNull CommonCallback callback) {
        QuickResponseManager.getInstance().editQuickResponse(responseId, content, callback);
    }

    public void deleteQuickResponse(@NonNull String responseId, @NonNull CommonCallback callback) {
        QuickResponseManager.getInstance().deleteQuickResponse(responseId, callback);
    }

    public List<QuickResponseInfo> getQuickResponses() {
        return QuickResponseManager.getInstance().getQuickResponses();
    }

    public QuickResponseInfo getQuickResponse(String responseId) {
        return QuickResponseManager.getInstance().getQuickResponse(responseId);
    }

    public RemindMessageInfo getRemindMessage(String messageId) {
        return RemindMessageManager.getInstance().getRemindMessage(messageId);
    }

    /**
     * Messages are selected by both the group's huanxin id and the user id.
     */
    public List<RemindMessageInfo> getRemindMessages(String groupHuanxinId, String userId) {
        return RemindMessageManager.getInstance().getRemindMessages(groupHuanxinId, userId);
    }

    /**
     * Forwards to RemindMessageManager.removeRemindMsgs, passing only the group's huanxin id.
     */
    public void removeRemindMsgsByGroup(String groupHuanxinId) {
        RemindMessageManager.getInstance().removeRemindMsgs(groupHuanxinId);
    }
}
