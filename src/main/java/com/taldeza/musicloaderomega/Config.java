/*
 * Builds randomized browser-style User-Agent strings and holds app-wide static values taken from
 * the package name. generateUserAgent joins a random OS token with one of four random engine
 * suffixes. The static fields call MusicLoaderApplication.getContext() when the class first loads.
 * Config must therefore not be touched before the application's onCreate has stored its instance,
 * or getContext returns null and class initialization fails.
 */
package com.taldeza.musicloaderomega;

import java.util.Random;

public class Config {
    public static String generateUserAgent(){
        // A new generator is made on each call, so calls share no random state.
        Random random = new Random();

        String buffer;
        String[] systems = {
                "Windows NT ",
                "Macintosh; Intel Mac OS X ",
        };

        // Both platform tokens are drawn on every call, and one is chosen below. platform is a
        // major of 4 to 6 and a minor of 0 or 1, for example "5.1". platform2 is 6 to 10, 0 to 9
        // and 0 to 9 joined by underscores, for example "10_3_7".
        String platform = (random.nextInt(3)+4) +  "." + random.nextInt(2);
        String platform2 = (random.nextInt(5)+6) +  "_" + random.nextInt(10) + "_" + random.nextInt(10);

        buffer = "Mozilla/";

        // index1 picks the systems entry: 0 pairs with platform plus "; WOW64", 1 pairs with
        // platform2.
        int index1 = random.nextInt(2);
        int index2 = random.nextInt(4);

        // Example: with index1 0, version digits 4 and 1, and platform "5.0", buffer becomes
        // "Mozilla/4.1 (Windows NT 5.0; WOW64)".
        if(index1 == 0) buffer+=(random.nextInt(3)+3) +  "." + random.nextInt(2) + " (" + systems[index1] + platform + "; WOW64)";
        else    buffer+=(random.nextInt(3)+3) +  "." + random.nextInt(2) + " (" + systems[index1] + platform2 + ")";

        // index2 is 0 to 3, so exactly one suffix is appended: 0 adds a Gecko/Firefox token, 1
        // adds AppleWebKit with Chrome and Safari, 2 adds AppleWebKit with Version and Safari, and
        // 3 is like 1 plus an OPR token.
        if(index2 == 0) buffer+=" Gecko/20"+(random.nextInt(100102)) + " Firefox/" + (random.nextInt(10)+31) + "."+random.nextInt(3);
        else if(index2 == 1) buffer+=" AppleWebKit/"+(random.nextInt(8)+530) + "." + (random.nextInt(27)+10) + " (KHTML, like Gecko) Chrome/" + (random.nextInt(4)+40)+"." +random.nextInt(2)+ "." +(random.nextInt(1000)+1403) + "." + (random.nextInt(55)+100) + " Safari/" + (random.nextInt(37)+500) + "." + (random.nextInt(7)+30);
        else if(index2 == 2) buffer+=" AppleWebKit/"+(random.nextInt(8)+530) + "." + (random.nextInt(27)+10) + " (KHTML, like Gecko) Version/" +(random.nextInt(3)+4) + "."+random.nextInt(2)+ "." + (random.nextInt(3)+4) + " Safari/"+ (random.nextInt(37)+500) + "." + (random.nextInt(7)+30);
        else if(index2 == 3) buffer+=" AppleWebKit/"+(random.nextInt(8)+530) + "." + (random.nextInt(27)+10) + " (KHTML, like Gecko) Chrome/" + (random.nextInt(4)+40)+"." +random.nextInt(2)+ "." +(random.nextInt(1000)+1403) + "."+ (random.nextInt(55)+100) + " Safari/" + (random.nextInt(37)+500) + "." + (random.nextInt(7)+30) + " OPR/" + (random.nextInt(6)+26) +"."+ random.nextInt(2)+ "." + (random.nextInt(500)+1389) + "."+ (random.nextInt(79)+100);

        return buffer;
    }

    /**
     * This flag is public and non-final, so any code can switch it at run time.
     */
    public static boolean DEBUG = false;

    public static String APP_PNAME = MusicLoaderApplication.getContext().getPackageName();

    /**
     * The end index is (second dot + 3) minus the first dot. For
     * "com.taldeza.musicloaderomega" that is 24 - 3 = 21, giving "taldeza". It
     * only cuts out the second segment when the first segment has 3 characters.
     */
    public static String MORE_APP_NAME = MusicLoaderApplication.getContext().getPackageName()
            .toString()
            .substring(
                4, MusicLoaderApplication.getContext().getPackageName()
                        .toString()
                        .substring(MusicLoaderApplication.getContext().getPackageName()
                                .toString().indexOf("."), MusicLoaderApplication.getContext()
                                .getPackageName().toString().indexOf(".", 5) + 3)
                        .length());
}
