/*
 * Fetches a translation's version text from the server and stores it in a "version" file under the
 * translation's storage path. The request is skipped when that file already exists.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.utils.PhoneStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class GenerateTranslationZIPFileVersionTask extends Task {

    public static final int EMPTY = 0;
    public static final int NEW_VERSION_AVAILABLE = 1;

    TaskResults<Integer> result_ = new TaskResults<>();

    String mTranslationCode = null;

    public GenerateTranslationZIPFileVersionTask(String translationCode) {
        result_.setTaskType(15);
        result_.setErrorCode(1);
        mTranslationCode = translationCode;
    }

    @Override
    public TaskResults<?> call() throws Exception {
        String translationDir = PhoneStorage.getTranslationPath(mTranslationCode);
        translationDir += "/version";
        File versionFile = new File(translationDir);
        // An existing file ends the task early. The result keeps error code 1 from the constructor
        // and no result value is set.
        if (versionFile.exists())
            return result_;
        else {
            String url = URLMaker.getTranslationVersionURL(mTranslationCode);
            String result = JsonClient.SendHttpGet(url);
            // The result value is EMPTY whether or not the request succeeds. Only the error code
            // tells the two cases apart: it becomes 0 on a null response.
            result_.setResult(EMPTY);
            if (result == null)
                result_.setErrorCode(0);
            else {
                versionFile.createNewFile();
                OutputStream output = new FileOutputStream(versionFile);
                // The text is encoded with the platform default charset before it is written.
                byte[] byteArray = result.getBytes();
                output.write(byteArray, 0, byteArray.length);
                output.flush();
                output.close();
            }
            return result_;
        }
    }
}
