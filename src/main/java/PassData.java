/*
 * Serializable bundle of game settings: ship lengths, accent characters, answer grids, pronouns,
 * verbs, rules file data, end texts and round and time limits.
 */
import java.io.Serializable;

public class PassData implements Serializable
{
/**
 * A fixed UID keeps serialized instances readable after compatible class changes.
 */
private static final long serialVersionUID = 1L;

public int[] boatTypes={2,2,3,3,4};
public String accentsl="áàâäçéèêëïîíñóôöœúùûüÿß";
public int gameMode;
public String[] answer1={" "," "," "," "," "," "};
public String[] answer2={" "," "," "," "," "," "};
public String[] answer3={" "," "," "," "," "," "};
public String[] answer4={" "," "," "," "," "," "};
public String[] answer5={" "," "," "," "," "," "};
public String[] answer6={" "," "," "," "," "," "};
public String[] answer7={" "," "," "," "," "," "};
public String[] answer8={" "," "," "," "," "," "};
public String[] pronouns={" "," "," "," "," "," "};
public String[] verbs={" "," "," "," "," "," "," "," "};
/**
 * Holds references to the eight arrays above, so writing through answers also changes answer1 to
 * answer8.
 */
public String[][] answers={answer1,answer2,answer3,answer4,answer5,answer6,answer7,answer8};
public String rulesFileName=" ";
public String rulesFile;
public String wonText,lostText;
int roundSize;// size of round
int maxRounds;// max rounds
int maxTime;
}
