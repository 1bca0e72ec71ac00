import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.mirovio.neptune.cloudstorage.client.CloudFileConstants;
import com.mirovio.neptune.cloudstorage.client.CompositeCloudStorageClient;
import com.mirovio.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder;
import com.mirovio.neptune.cloudstorage.client.ICloudFile;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfoLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Example: uploads the local file named on the command line to the Azure Blob Storage emulator,
 * lists its folder and downloads it back. See the README for the command that runs it.
 */
public class UploadExample {
    private static final String ACCOUNT = "devstoreaccount1";
    private static final String CONTAINER = "example";

    public static void main(String[] args) throws Exception {
        Path localFile = Paths.get(args[0]);
        String emulator = System.getenv("azureEmulator");

        // The library has no call to create a container, so the host's part is done with the
        // Azure SDK, signed with the key from the auth-info file.
        String accountKey = AuthInfoLoader.getInstance().getAuthInfo(ACCOUNT).getAuthProperties().get("account_key1");
        new BlobServiceClientBuilder().endpoint(emulator)
                .credential(new StorageSharedKeyCredential(ACCOUNT, accountKey))
                .buildClient()
                .createBlobContainerIfNotExists(CONTAINER);

        CompositeCloudStorageClient client = new CompositeCloudStorageClientBuilder().buildClient();
        String folder = String.format("%s/%s/uploads/", emulator, CONTAINER);
        String cloudFile = folder + localFile.getFileName();

        client.upload(cloudFile, localFile.toString());
        System.out.println("Uploaded " + localFile + " to " + cloudFile);

        System.out.println("Listing " + folder);
        for (ICloudFile file : client.list(folder)) {
            System.out.println("  " + file.getRelativeFilePath() + " ("
                    + file.getFileProperties().get(CloudFileConstants.PROPERTY_KEY_SIZE) + " bytes)");
        }

        Path downloaded = Files.createTempFile("downloaded-", "-" + localFile.getFileName());
        client.download(cloudFile, downloaded.toString());
        System.out.println("Downloaded " + cloudFile + " to " + downloaded + " (" + Files.size(downloaded) + " bytes)");

        client.close();
    }
}
