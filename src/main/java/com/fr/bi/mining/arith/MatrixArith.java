/*
 * Static helpers that treat double, int and String arrays as vectors and [row][column] matrices:
 * sums and products, element-wise multiply, divide, power and reciprocal, transpose, max and min,
 * rounding, sorting columns by one row, deep copy and counting. A second group turns arrays into
 * text and back, writing a space after each element and a semicolon after each row, so text made
 * by D2SS or S2SS can be parsed again by SS2D or SS2S. Several two-dimensional methods take the
 * column count from row 0, so they expect at least one row. No state is shared between calls
 * except the SCALE constant used by both round methods.
 */
package com.fr.bi.mining.arith;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

public class MatrixArith {

	 /**
	  * Number of decimal places kept by both round methods, e.g. 1.23456 becomes 1.2346.
	  */
	 private static final int SCALE=4;

	/**
	 * 工具类，不允许实例化
	 */
	private MatrixArith(){

	}

	/**
	 * 求和
	 * @param aa
	 * @return
	 */
	public static double sum(double[] aa)
	{
		// Starts at 0, so an empty array sums to 0.
		double numSum = 0 ;
		for(int i =0;i<aa.length;i++)
		{
			numSum = numSum + aa[i] ;
		}
		return numSum ;
	}

	/**
	 * 求和
	 * @param aa
	 * @return
	 */
	public static double sum(double [][]aa)
	{
		double numSum = 0;

		for(int i=0;i<aa.length;i++)
		{
			// The column count is read from row 0, so every row is walked as if it had that
			// length.
			for(int j=0;j<aa[0].length;j++)
			{
				numSum = numSum + aa[i][j];
			}
		}

		return numSum ;
	}

	/**
	 * 求和
	 * dim =1 按行相加，返回每一行的和
	 * dim=2 按列相加 返回每一列的和
	 * @param aa
	 * @param dim
	 * @return
	 */
	public static double[] sum(double [][]aa,int dim)
	{
		double[] myArray ;
		// dim 1 gives one total per row and dim 2 one total per column, e.g. {{1,2},{3,4}} yields
		// {3,7} for dim 1 and {4,6} for dim 2.
		if(dim==1)
		{
			myArray = new double[aa.length];
			for(int i=0; i<aa.length;i++)
			{
				myArray[i] = MatrixArith.sum(aa[i]);
			}
		}
		else if(dim==2)
		{
			myArray = new double[aa[0].length];
			for(int i=0;i<aa[0].length;i++)
			{
				for(int j=0;j<aa.length;j++)
				{
					// Java zero-fills the new array, so each column total can be accumulated
					// without an explicit start value.
					myArray[i] = myArray[i] +aa[j][i];
				}
			}
		}
		else
		{
			// Any dim other than 1 or 2 returns null rather than throwing, so callers must check
			// the result.
			return null;
		}
		return myArray;
	}

	/**
	 * 求连乘
	 * @param aa
	 * @return
	 */
	public static double pro(double aa[])
	{
		// Starts at 1, so an empty array gives a product of 1.
		double myPro = 1;
		for(int i=0;i<aa.length;i++)
		{
			myPro = myPro * aa[i];
		}

		return myPro;
	}


	/**
	 * 点乘
	 * @param aa
	 * @param bb
	 * @return
	 */
	public static double[] dpro(double aa[], double bb[]) {
		// Unequal lengths return null instead of throwing; equal lengths multiply position by
		// position, e.g. {2,3} and {4,5} give {8,15}.
		if(aa.length != bb.length)
		{
			return null;
		}
		else
		{
			double [] myDpro = new double[aa.length];

			for(int i=0;i<aa.length;i++)
			{
				myDpro[i] = aa[i] * bb[i];
			}

			return myDpro;
		}
	}

	/**
	 * 点乘
	 * @param aa
	 * @param bb
	 * @return
	 */
	public static double[][] dpro(final double [][]aa,final double [][]bb)
	{
		// Only the row counts and the lengths of row 0 are compared; the result takes the shape of
		// aa.
		if(aa.length!=bb.length || aa[0].length!=bb[0].length)
		{
			return null;
		}
		else
		{
			double [][]dPro = new double[aa.length][aa[0].length];

			for(int i=0;i<aa.length;i++)
			{
				for(int j=0;j<aa[0].length;j++)
				{
					dPro[i][j] = aa[i][j] * bb[i][j];
				}
			}

			return dPro;
		}
	}

	/**
	 * 求幂
	 * @param aa
	 * @param expon
	 * @return
	 */
	public static double[] pow(double aa[],double expon)
	{
		double [] myPow = new double[aa.length];

		for(int i=0;i<aa.length;i++)
		{
			// Each element is raised on its own, e.g. {2,3} with expon 2 gives {4,9}.
			myPow[i] = Math.pow(aa[i], expon);
		}

		return myPow;
	}

	/**
	 * 除以
	 * @param aa
	 * @param num
	 * @return
	 */
	public static double[] div(double aa[],double num)
	{
		double [] myDiv= new double[aa.length];

		for(int i=0;i<aa.length;i++)
		{
			// Division follows double rules, so a zero divisor gives infinity or NaN rather than
			// an exception.
			myDiv[i] = aa[i]/num;
		}
		return myDiv;
	}

	/**
	 * 除法
	 * @param aa
	 * @param bb
	 * @return myDDiv
	 */
	public static double[] ddiv(double aa[],double bb[])
	{
		if(aa.length != bb.length)
		{
			return null;
		}
		else
		{
			double [] myDDiv = new double[aa.length];

			for(int i=0;i<aa.length;i++)
			{
				// A zero in bb gives infinity or NaN at that position instead of an exception.
				myDDiv[i] = aa[i] / bb[i];
			}
			return myDDiv;
		}
	}

	/**
	 * 求倒数
	 * @param aa
	 * @return
	 */
	public static double [] recip(double aa[])
	{
		double[]myRecip = new double[aa.length];
		for(int i=0;i<aa.length;i++)
		{
			// aa[i] is a double, so this is floating division and a zero element yields infinity.
			myRecip[i] = 1/aa[i];
		}
		return myRecip;
	}


	/**
	 * 转置
	 * @param aa
	 * @return
	 */
	public static double[][] transpose(double aa[][]){

		int rowNum = aa.length;
		int colNum = aa[0].length;

		// The result is colNum by rowNum, e.g. a 2x3 input gives a 3x2 output where
		// transpose[j][i] equals aa[i][j].
		double[][] transpose = new double[colNum][rowNum];

		for(int i=0;i<rowNum;i++)
		{
			for(int j=0;j<colNum;j++)
			{
				transpose[j][i] = aa[i][j];
			}
		}

		return transpose;
	}

	/**
	 * 转置
	 * @param aa
	 * @return
	 */
	public static String[][] transpose(String aa[][]){

		int rowNum = aa.length;
		int colNum = aa[0].length;

		// Only string references are moved, so both arrays point at the same String objects.
		String[][] transpose = new String[colNum][rowNum];

		for(int i=0;i<rowNum;i++)
		{
			for(int j=0;j<colNum;j++)
			{
				transpose[j][i] = aa[i][j];
			}
		}

		return transpose;
	}

	/**
	 * 把二维double数组转换成字符串，列之间用空格，行之间用分号分隔
	 * @param aa
	 * @return
	 */
	public static String D2SS( double[][] aa)
	{
		int rowSize = aa.length;
		int colSize = aa[0].length;
		// Each value is followed by a space and each row by a semicolon, so {{1,2},{3,4}} becomes
		// "1.0 2.0 ;3.0 4.0 ;", the format SS2D(String) reads back.
		String str = "";

		for(int i=0;i<rowSize;i++)
		{
			for(int j=0;j<colSize;j++)
			{
				str +=aa[i][j];
				str +=" ";
			}

			str += ";";
		}
		return str;
	}

	/**
	 * 把一维double数组转换成以空格分隔的字符串
	 * @param aa
	 * @return
	 */
	public static String D2SS( double[] aa)
	{
		int colSize = aa.length;
		// Every value, the last included, is followed by a space, e.g. {1.5, 2} gives "1.5 2.0 ".
		String str = "";

		for(int j=0;j<colSize;j++)
			{
				str +=aa[j];
				str +=" ";
			}

		return str;
	}

	/**
	 * 把二维字符串数组转换成字符串，列之间用空格，行之间用分号分隔
	 * @param aa
	 * @return
	 */
	public static String S2SS( String[][] aa)
	{
		int rowSize = aa.length;
		int colSize = aa[0].length;
		String str = new String();

		for(int i=0;i<rowSize;i++)
		{
			for(int j=0;j<colSize;j++)
			{
				str +=aa[i][j];
				str +=" ";
			}

			str += ";";
		}


	return str;
	}

	/**
	 * 把一维字符串数组转换成以空格分隔的字符串
	 * @param aa
	 * @return
	 */
	public static String S2SS( String[] aa)
	{
		// Delegates with a single space, giving the same layout as the double version.
		return S2SS(aa, " ");
	}
	/**
	 * 把一维字符串数组转换成字符串，分隔符用户自定义
	 * @param aa
	 * @param space
	 * @return
	 */
	public static String S2SS( String[] aa, String space)
	{
		int colSize = aa.length;
		String str = new String();

		// The separator is appended after every element including the last, e.g. {"a","b"} with
		// "," gives "a,b,".
		for(int j=0;j<colSize;j++)
		{
			str +=aa[j];
			str +=space;
		}

	return str;
	}

	/**
	 * 把一维int数组转换成以空格分隔的字符串
	 * @param aa
	 * @return
	 */
	public static String I2SS( int[] aa)
	{
		int colSize = aa.length;
		String str = new String();

		for(int j=0;j<colSize;j++)
			{
				str +=aa[j];
				str +=" ";
			}

	return str;
	}


	/**
	 * 把字符串转换成二维double
	 * 行之间，列之间的分隔符用默认的;分号空格
	 * @param str
	 * @return
	 */
	public static double[][] SS2D(String str)
	{
		// The constant named colSpace splits the text into rows and rowSpace splits each row into
		// values; rows may end up with different lengths.
		final String colSpace = ";";
		final String rowSpace = " ";
		// String.split takes a regular expression and drops trailing empty pieces, so "1.0 2.0
		// ;3.0 4.0 ;" yields two rows and each row's trailing space adds no empty value, giving
		// {{1,2},{3,4}}.
		String []rows = str.split(colSpace);
		double [][] resultArr = new double[rows.length][];

		for(int i=0;i<rows.length;i++)
		{
		String []tempS = rows[i].split(rowSpace);
		resultArr[i] = new double[tempS.length];
		for(int j=0;j<tempS.length;j++)
			{
				// Any piece that is not a number, such as an empty piece from a doubled or leading
				// space, makes parseDouble throw NumberFormatException.
				resultArr[i][j] = Double.parseDouble(tempS[j]);
			}
		}
		return resultArr;
	}

	/**
	 * 把字符串转换成二维数组，行之间，列之间的分隔符用户自定义
	 * @param str
	 * @param colSpace
	 * @param rowSpace
	 * @return
	 */
	public static double[][] SS2D(String str, String colSpace, String rowSpace)
	{
		// Both separators are regular expressions, so characters such as "|" or "." must be
		// escaped by the caller.
		String []rows = str.split(colSpace);
		double [][] resultArr = new double[rows.length][];

		for(int i=0;i<rows.length;i++)
		{
		String []tempS = rows[i].split(rowSpace);
		resultArr[i] = new double[tempS.length];
		for(int j=0;j<tempS.length;j++)
			{
				resultArr[i][j] = Double.parseDouble(tempS[j]);
			}
		}
		return resultArr;
	}

	/**
	 * 把一行的字符串转化成一维double行向量
	 * @param str
	 * @return
	 */
	public static double[] SS2D1(String str)
	{
		final String rowSpace = " ";
		// A leading space yields an empty first piece, which makes parseDouble throw
		// NumberFormatException.
		String []tempS = str.split(rowSpace);
		double [] resultArr;
		resultArr = new double[tempS.length];
		for(int j=0;j<tempS.length;j++)
		{
			resultArr[j] = Double.parseDouble(tempS[j]);
		}
		return resultArr;
	}

	/**
	 * 把一行的字符串转化成一维double行向量,分隔符用户自定义
	 * @param str
	 * @return
	 */
	public static double[] SS2D1(String str,String rowSpace)
	{
		String []tempS = str.split(rowSpace);
		double [] resultArr;
		resultArr = new double[tempS.length];
		for(int j=0;j<tempS.length;j++)
		{
			resultArr[j] = Double.parseDouble(tempS[j]);
		}
		return resultArr;
	}

	/**
	 * 把二维数组的字符串转换成二维字符串数组
	 * @param str
	 * @return
	 */
	public static String[][] SS2S(String str,String colSpace,String rowSpace)
	{
		// Same splitting as SS2D, but the pieces are kept as text, so nothing can fail to parse.
		String []rows = str.split(colSpace);
		String [][] resultArr = new String[rows.length][];

		for(int i=0;i<rows.length;i++)
		{
			String []tempS = rows[i].split(rowSpace);
			resultArr[i] = new String[tempS.length];
			for(int j=0;j<tempS.length;j++)
			{
				resultArr[i][j] = String.valueOf(tempS[j]);
			}
		}
		return resultArr;
	}

	public static String[][] SS2S(String str)
	{
		// The default separators match what S2SS(String[][]) writes, so that output can be read
		// back.
		return SS2S(str,";"," ");
	}

	/**
	 * 把一行的字符串转化成一维字符串行向量
	 * @param str
	 * @return
	 */
	public static String[] SS2S1(String str)
	{
		final String rowSpace = " ";
		String []tempS = str.split(rowSpace);
		String [] resultArr;
		resultArr = new String[tempS.length];
		for(int j=0;j<tempS.length;j++)
		{
			// Copies the split pieces into a new array of the same length.
			resultArr[j] = tempS[j];
		}
		return resultArr;
	}

	/**
	 * 分隔符用户自定义
	 * @param str
	 * @param rowSpace
	 * @return
	 */
	public static String[] SS2S1(String str,String rowSpace)
	{
		String []tempS = str.split(rowSpace);
		String [] resultArr;
		resultArr = new String[tempS.length];
		for(int j=0;j<tempS.length;j++)
		{
			resultArr[j] = tempS[j];
		}
		return resultArr;
	}

	/**
	 * 把一行的字符串转化成一维inter存储的行向量
	 * @param str
	 * @return
	 */
	public static int[] SS2I1(String str)
	{
		final String rowSpace = " ";
		String []tempS = str.split(rowSpace);
		int [] resultArr;
		resultArr = new int[tempS.length];
		for(int j=0;j<tempS.length;j++)
		{
			// Integer.valueOf parses the piece and the result is unboxed into the int array; text
			// such as "1.0" throws NumberFormatException.
			resultArr[j] = Integer.valueOf(tempS[j]);
		}
		return resultArr;
	}

	/**
	 * 分隔符用户自定义
	 * @param str
	 * @param rowSpace
	 * @return
	 */
	public static int[] SS2I1(String str,String rowSpace)
	{
		String []tempS = str.split(rowSpace);
		int [] resultArr;
		resultArr = new int[tempS.length];
		for(int j=0;j<tempS.length;j++)
		{
			resultArr[j] = Integer.valueOf(tempS[j]);
		}
		return resultArr;
	}

	/**
	 * 把一维的List<Double>转换成double一维数组
	 * @return
	 */
	public static double[] L2D(List<Double> l)
	{
		// An empty list returns null rather than an empty array.
		if(l.size()==0)
			return null;
		int size = l.size();
		double[] d = new double[size];
		double temp;
		for(int i=0;i<size;i++)
		{
			// Assigning the Double to a double unboxes it, so a null element throws
			// NullPointerException.
			temp = l.get(i);
			d[i] = temp;
		}
		return d;
	}


	/**
	 * 把List<double[]>转换成double二维数组
	 * @param l
	 * @return
	 */
	public static double[][] L2D2(List<double[]> l)
	{
		if(l.size()==0)
			return null;
		int size = l.size();
		double[][] d = new double[size][];
		double[] temp;
		for(int i=0;i<size;i++)
		{
			temp = l.get(i);
			// The list's arrays are placed directly into the result, so the rows are shared with
			// the list rather than copied.
			d[i] = temp;
		}
		return d;
	}

	/**
	 * 把数组列表转换为字符串
	 * @param l
	 * @return
	 */
	public static String L2SS(List<String> []l)
	{
		// Each list becomes one row in the S2SS layout, e.g. lists ["a","b"] and ["c"] give "a b
		// ;c ;".
		int size = l.length;
		String str = new String();

		for(int i=0;i<size;i++)
		{
			int element = l[i].size();
			for(int j=0;j<element;j++)
			{
				str +=l[i].get(j);
				str +=" ";
			}

			str +=";";
		}
		return str;
	}

	/**
	 * 把字符串转换为数组列表
	 * @param str
	 * @return
	 */
	public static LinkedList<String>[] SS2L2(String str)
	{
		String colSpace = ";";
		String rowSpace = " ";

		String[] rows = str.split(colSpace);
		// Java cannot create arrays of a generic type, so a raw LinkedList array is created and
		// each slot is filled with a LinkedList<String>.
		LinkedList<String> []resultLists = new LinkedList[rows.length];
		// Each piece is stored both in this array and in the row's list, and only the lists are
		// returned.
		String [][] resultArr = new String[rows.length][];

		for(int i = 0; i < rows.length; i++)
		{
			resultLists[i] = new LinkedList<String>();
			String[] tempS = rows[i].split(rowSpace);
			resultArr[i] = new String[tempS.length];
			for(int j = 0; j < tempS.length; j++)
			{
				resultArr[i][j] = String.valueOf(tempS[j]);
				resultLists[i].add(resultArr[i][j]);
			}
		}
		return resultLists;
	}



	/**
	 * 返回一维数组的最大值
	 * @param a
	 * @return
	 */
	public static double max(double[] a)
	{
		int N=a.length;
		// Starts from a[0], so an empty array throws ArrayIndexOutOfBoundsException.
		double max=a[0];
		for(int i=0;i<N;i++)
			if(a[i]>max)
			{
				max=a[i];
			}
		return max;
	}

	/**
	 * The strict comparison keeps the first position on ties, e.g. {3,5,5} returns 1.
	 */
	public static int indexMax(double []a)
	{
		int N=a.length;
		int index=0;
		double max=a[0];
		for(int i=0;i<N;i++)
			if(a[i]>max)
			{
				max=a[i];
				index = i;
			}
		return index;
	}

	public static double min(double []a)
	{
		int N=a.length;
		// Starts from a[0]; an empty array throws ArrayIndexOutOfBoundsException.
		double min=a[0];
		for(int i=0;i<N;i++)
			if(a[i]<min)
			{
				min=a[i];
			}
		return min;
	}
	/**
	 * 返回整型一维数组的最大值
	 * @param a
	 * @return
	 */
	public static int max(int[] a)
	{
		int N=a.length;
		int max=0;
		for(int i=0;i<N;i++)
			if(a[i]>max)
			{
				max=a[i];
			}
		return max;
	}

	/**
	 * 保留小数点后SCALE位
	 * @param m
	 * @return
	 */
	public static double[][] round(double [][]m)
	{
		int rowSize = m.length;
		int colSize = m[0].length;
		double [][] n = new double[rowSize][colSize];
		BigDecimal temp;
		for(int i=0;i<rowSize;i++)
		{
			for(int j=0;j<colSize;j++)
			{
				// new BigDecimal(double) takes the exact binary value, which is rounded half-up to
				// SCALE places and turned back into the nearest double.
				temp = new BigDecimal(m[i][j]);
				temp = temp.setScale(SCALE,BigDecimal.ROUND_HALF_UP);
				n[i][j] = temp.doubleValue();
			}
		}
		return n;
	}

	/**
	 * 保留小数点后SCALE位
	 * @param m
	 * @return
	 */
	public static double[] round(double [] m)
	{
		int size = m.length;
		double [] n = new double[size];
		BigDecimal temp;
		for(int i=0;i<size;i++)
		{
			// Same rounding as the matrix version, element by element.
			temp = new BigDecimal(m[i]);
			temp = temp.setScale(SCALE,BigDecimal.ROUND_HALF_UP);
			n[i] = temp.doubleValue();
		}
		return n;
	}

	/**
	 * 输出二维double数组
	 * @param aa
	 */
	public static void dprint(double[][] aa)
	{
		int rowSize = aa.length;
		int colSize = aa[0].length;

		// Prints one line per row, with a space after every value.
		for(int i=0;i<rowSize;i++)
		{
			for(int j=0;j<colSize;j++)
			{
				System.out.print(aa[i][j]);
				System.out.print(" ");
			}
			System.out.println();
		}
	}

	/**
	 * 输出一维double数组
	 * @param aa
	 */
	public static void dprint(double[] aa)
	{
		int colSize = aa.length;
		for(int j=0;j<colSize;j++)
			{
				System.out.print(aa[j]);
				System.out.print(" ");
			}
		System.out.println();
	}

	/**
	 * 输出boolean变量
	 * @param a
	 */
	public static void dprint(boolean [] a)
	{
		// Prints 1 for true and 0 for false, each followed by a space, and ends without a newline.
		int size = a.length;
		for(int i=0;i<size;i++)
		{
			if(a[i])
			{
				System.out.print(1);
			}
			else
			{
				System.out.print(0);
			}
			System.out.print(" ");
		}
	}



	/**
	 * 按照二维double中第row行升序排列数据（在low到high列之间，原地排序）
	 * @param a
	 * @param row
	 * @param low
	 * @param high
	 * @return
	 */
	public static double[][] dquickSort(double[][] a,int row,int low,int high)
	{
		// Sorts columns low..high by the values in row row, swapping whole columns so every row
		// moves along, and returns the same array. E.g. {{3,1,2},{30,10,20}} with row 0 first
		// swaps columns 0 and 2, recurses on columns 0..1 and ends as {{1,2,3},{10,20,30}}.
		if(a==null || a.length <= 0)
		{
			return a;
		}
		int rowSize = a.length;
		double tmp;
		int i = low;
		int j = high;
		// The two scans alternate from the right and the left, swapping columns whenever the pair
		// in row row is out of order; when i meets j, that column's value is in its final place.
		while(i<j)
		{
			while(i<j&&a[row][i]<=a[row][j]) j--;
			if(i<j)
			{
				for(int k=0;k<rowSize;k++)
				{
					tmp = a[k][i];
					a[k][i] = a[k][j];
					a[k][j] = tmp;
				}
			}
			while(i<j&&a[row][i]<a[row][j]) i++;
			if(i<j)
			{
				for(int k=0;k<rowSize;k++)
				{
					tmp = a[k][i];
					a[k][i] = a[k][j];
					a[k][j] = tmp;
				}
			}
		}
		// A side is sorted again only when it holds two or more columns.
		if((i-low)>1)
		{
			dquickSort(a,row,low,i - 1);
		}
		if((high-i)>1)
		{
			dquickSort(a,row,i + 1,high);
		}
		return a;
	}

	/**
	 * 按照二维double中第row行升序排列数据，返回排序后的拷贝
	 * @param aa
	 * @param row
	 * @return
	 */
	public static double[][] dquickSort(double[][] aa, int row)
	{
		double[][] a;
		// Works on a dclone copy, so the caller's array is left unchanged; an empty outer array is
		// returned as it is.
		if(aa.length <= 0)
		{
			return aa;
		}
		a = dclone(aa);
		if(a==null || a.length <= 0)
		{
			return a;
		}
		int low = 0;
		// The range covers every column, taking the column count from row 0.
		int high = a[0].length - 1;
		return dquickSort(a, row, low, high);
	}


	/**
	 * 深层拷贝二维double数组
	 * @param a
	 * @return
	 */
	public static double[][] dclone(double[][] a)
	{
		int rowNum = a.length;
		int colNum = a[0].length;
		// The copy is rectangular, with every row as long as row 0.
		double[][] b = new double[rowNum][colNum];
		for(int i=0;i<rowNum;i++)
		{
			for(int j=0;j<colNum;j++)
			{
				b[i][j] = a[i][j];
			}
		}
		return b;
	}


	/**
	 * 数组中大于0的元素个数
	 *  @param a
	 * @return b
	 */
	public static int countFind(double[] a){
		int b=0;
		for(double d:a )
		{
			// Only values strictly above zero count; zero, negatives and NaN do not.
			if(d>0)
			{
				b++;
			}

		}
		return b;
	}

	/**
	 * 数组中非空元素的个数
	 * @param a
	 * @return resultS
	 */
	public static int countFind(String[] a){
		int resultS =0;
		for(String d:a)
		{
			// Null entries are skipped, while empty strings are still counted.
			if(d!=null)
			{
				resultS++;
			}
		}
		return resultS;
	}

	/**
	 * 列表中非空元素的个数
	 * @param l
	 * @return
	 */
	public static int countFind( List<String> l ){
		int resultS=0;
		for(String s:l)
		{
			// Null entries are skipped; an empty list gives 0.
			if(s!=null)
			{
				resultS++;
			}
		}
		return resultS;
	}

}
