package obvatia.bl;

/**
 * The maker's server libraries: a class each holds and the library's jar name.
 */
public enum VersionEnum {
  SERVER_API("obvatia.dal.IAbsConnectionHelper", "server-api.jar"),
  SERVER_COMMON("obvatia.util.ExceptionHandler", "server-common.jar");

  private final String classToInstantiate;
  private final String libraryName;

  VersionEnum(String classToInstantiate, String libraryName) {
    this.classToInstantiate = classToInstantiate;
    this.libraryName = libraryName;
  }

  public String getClassToInstantiate() {
    return classToInstantiate;
  }

  public String getLibraryName() {
    return libraryName;
  }
}
