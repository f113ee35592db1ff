package as.leap;

import unnamed.InstallationCommand;

/**
 * Static entry points for installations. Each call builds an InstallationCommand and reports its
 * result through the callback.
 */
public final class LCInstallationManager {

    private LCInstallationManager() {
    }

    /**
     * Saves the installation: created when it has no objectId yet, updated otherwise.
     */
    public static void saveInBackground(LCInstallation installation, SaveCallback callback) {
        // Goes through the tree save. For the installation itself it uses a SAVE
        // InstallationCommand made by this factory.
        LCDataManager.saveTreeWith(installation, callback, new LCDataManager.CommandFactory<LCInstallation>() {
            @Override
            public Command create(LCInstallation object) {
                return new InstallationCommand<>(Command.Operation.SAVE, object);
            }
        });
    }

    /**
     * Fetches the installation by its objectId into the same object.
     */
    public static void fetchInBackground(LCInstallation installation, GetCallback<LCInstallation> callback) {
        // Goes by the installation's objectId.
        new InstallationCommand<>(Command.Operation.FETCH, installation).submitAsync(callback);
    }

    /**
     * Finds the installation that carries the given installation's installation id.
     */
    public static void findByInstallationId(LCInstallation installation, GetCallback<LCInstallation> callback) {
        // Goes by the installation id, not the objectId, so it works on an object that lacks an
        // objectId.
        new InstallationCommand<>(Command.Operation.GET_INSTALL, installation).submitAsync(callback);
    }
}
