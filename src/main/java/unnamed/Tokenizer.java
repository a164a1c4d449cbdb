/*
 * Working state for an operator-precedence expression reader. Both constructors build identical
 * stacks, each created with 20 as the IntStack argument, and identical precedence tables. Only the
 * second constructor attaches a GameEngine.
 */
package unnamed;

/* 表达式解析用的运算符栈, 操作数栈以及运算符优先级表 */
public final class Tokenizer {
	
	/* 算符栈和数字栈 */
	IntStack opStack, valStack;
	
	/* 输入表达式字符串 */
	String expr;
	
	int start, end;
	
	final String operatorChars;

	final byte[][] precedence;
	
	public GameEngine scene;

	/**
	 * Leaves scene null.
	 */
	public Tokenizer() {
		this.opStack = new IntStack(20);
		this.valStack = new IntStack(20);
		this.operatorChars = "><=&|!()#";
		
		// The nine rows and nine columns match the nine characters of operatorChars. Read in that
		// order, '(' against ')' and '#' against '#' hold '=', while '(' against '#', ')' against
		// '(' and '#' against ')' hold 'E'.
		this.precedence = new byte[][] { 
			{'>', '>', '>', '>', '>', '<', '<', '>', '>'},
			{'>', '>', '>', '>', '>', '<', '<', '>', '>'},
			{'<', '<', '>', '<', '<', '<', '<', '>', '>'},
			{'<', '<', '>', '>', '>', '<', '<', '>', '>'},
			{'<', '<', '>', '>', '>', '<', '<', '>', '>'},
			{'>', '>', '>', '>', '>', '>', '<', '>', '>'},
			{'<', '<', '<', '<', '<', '<', '<', '=', 'E'},
			{'>', '>', '>', '>', '>', '>', 'E', '>', '>'},
			{'<', '<', '<', '<', '<', '<', '<', 'E', '='} };
	}

	public Tokenizer(GameEngine scene) {
		this.opStack = new IntStack(20);
		this.valStack = new IntStack(20);
		this.operatorChars = "><=&|!()#";
		
		this.precedence = new byte[][] { 
			{'>', '>', '>', '>', '>', '<', '<', '>', '>'},
			{'>', '>', '>', '>', '>', '<', '<', '>', '>'},
			{'<', '<', '>', '<', '<', '<', '<', '>', '>'},
			{'<', '<', '>', '>', '>', '<', '<', '>', '>'},
			{'<', '<', '>', '>', '>', '<', '<', '>', '>'},
			{'>', '>', '>', '>', '>', '>', '<', '>', '>'},
			{'<', '<', '<', '<', '<', '<', '<', '=', 'E'},
			{'>', '>', '>', '>', '>', '>', 'E', '>', '>'},
			{'<', '<', '<', '<', '<', '<', '<', 'E', '='} };
		
		this.scene = scene;
	}
}
