/**
 * Maps small integer ids to fixed English strings for game text, button labels, status messages
 * and pickup notices. Each lookup is a chain of equality checks that falls back to an empty string
 * when no id matches. The lookups read no state; worldNames is a separate table indexed by
 * position.
 */
public class Messages {
    /**
     * Eleven names indexed 0 to 10; any other index throws ArrayIndexOutOfBoundsException.
     */
    String[] worldNames = {"Bestion", "Gortlex", "Tecarion", "OmegaTre", "Tropaxion", "Andromeon", "Androlex", "R1", "R2", "A1", "A2"};

    public String getText(int id) {

        if (id == 0) {
            return "Andromeda";
        }

        if (id == 1) {
            return "Please wait!";
        }
        if (id == 2) {
            return "by Starfield Games Ltd.";
        }
        if (id == 3) {
            return "Demo time out!";
        }
        if (id == 4) {
            return "Loading...";
        }
        if (id == 5) {
            // The trailing space keeps anything concatenated after this text separated from it.
            return "Loading level ";
        }


        // Any id outside 0 to 5, including negatives, yields an empty string rather than null, so
        // the result can be concatenated without a null check.
        return "";
    }


    public String getButtonLabel(int id) {

        if (id == 0) {
            return "Exit";
        }
        if (id == 1) {
            return "Quit";
        }
        if (id == 2) {
            return "Menu";
        }

        return "";
    }

    public String getMessage(int id) {

        if (id == 0) {
            return "GAME OVER";
        }

        if (id == 1) {
            return "Shield - bye, bye!";
        }

        if (id == 2) {
            return "sector ";
        }

        if (id == 3) {
            return "Enter";
        }

        if (id == 4) {
            return "Good luck!";
        }

        if (id == 5) {
            return "Finished";
        }

        if (id == 6) {
            return "Congratulations!";
        }

        if (id == 7) {
            return "";
        }
        if (id == 8) {
            return "";
        }

        // Id 9 has no branch and, like 7 and 8, ends up as an empty string.
        if (id == 10) {
            return "Demo timeout";
        }

        if (id == 11) {
            return "WELL DONE !!!";
        }
        if (id == 12) {
            return "Mission completed!";
        }

        if (id == 13) {
            return "The Xeorg are destroyed!";
        }

        if (id == 14) {
            return "Ammo - bye, bye!";
        }

        if (id == 15) {
            return "Score -5000";
        }

        return "";
    }

    /**
     * Only shield, ammo and score (0, 1, 3) append plus, so getPickupMessage(3, "+500") gives
     * "Score+500"; the upgrade ids ignore it.
     */
    public String getPickupMessage(int pickup, String plus) {
        if (pickup == 0) {//shield
            return "Shield" + plus;
        }
        if (pickup == 1) {// ammo
            return "Ammo" + plus;
        }
        if (pickup == 2) {
            return "Guns upgraded";
        }
        if (pickup == 3) {
            return "Score" + plus;
        }
        if (pickup == 4) {
            return "Fire upgraded";
        }
        if (pickup == 5) {//shield
            return "Shield upgraded";
        }
        if (pickup == 6) {// ammo
            return "Ammo upgraded";
        }
        return "";
    }
}
